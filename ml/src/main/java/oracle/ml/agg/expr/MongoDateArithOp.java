/*
 * Evaluates $dateAdd, $dateSubtract and $dateDiff. The constructor binds the argument fields to
 * child expressions by name and checks which ones each operator requires. evaluate turns the start
 * date's epoch milliseconds into a ZonedDateTime in the given time zone (UTC when none is given).
 * It then dispatches on the unit string, either shifting that date by the amount or counting the
 * unit boundaries up to the end date. Both dates use the same zone, so day, week, month, quarter
 * and year boundaries are local to that zone.
 */
package oracle.ml.agg.expr;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import oracle.ml.MongoSodaException;

import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonValue;

// -----------------------------------------------------------------------------
// Implementation of the date operators $dateAdd, $dateDiff and $dateSubtract
//  - add/subtract: { startDate, unit, amount, timezone } returns a new date
//  - diff: { startDate, endDate, unit, timezone } returns the number of unit
//    boundaries crossed between the two dates
// ---------------------------------------------------------------------------

class MongoDateArithOp extends MongoExpression {
  // The operator type
  final static int DATEADD = 0;
  /**
   * The opType values, chosen by the caller through the stype argument.
   */
  final static int DATEDIFF = 1;
  final static int DATESUBSTRACT = 2;

  // the child expressions
  MongoExpression[] exprs;

  // The context date
  MongoExpression dateExpr;

  // unit of time for adding, substracting or diffrence 
  MongoExpression unitExpr;

  // timezone to calculate the result
  MongoExpression tzExpr;

  // the value of the unit of time
  MongoExpression amountExpr;

  // the reference date to compare with the context date (dateExp --> dateExpr2)
  MongoExpression dateExpr2;

  /**
   * All four common fields are read for every operator; "endDate" is read only for $dateDiff.
   */
  MongoDateArithOp(String op, int stype, BsonValue value) 
                      throws MongoSodaException {
    opType = stype; 
    opName = op;
    if (value == null || !value.isDocument())
      throw new MongoSodaException("Invalid date operator");
    BsonDocument doc = value.asDocument();
    dateExpr = MongoExpression.createExpression(doc.get("startDate"));
    unitExpr = MongoExpression.createExpression(doc.get("unit"));
    amountExpr = MongoExpression.createExpression(doc.get("amount"));
    tzExpr = MongoExpression.createExpression(doc.get("timezone"));
    switch (opType) {
      case DATEADD:
      case DATESUBSTRACT:
        // The time zone is optional for every operator, and $dateDiff does not need an amount.
        if (dateExpr != null &&
            unitExpr != null && 
            amountExpr != null)
          break;
        throw new MongoSodaException("Invalid date operator");

      case DATEDIFF:
        dateExpr2 = MongoExpression.createExpression(doc.get("endDate"));
        if (dateExpr != null &&
            dateExpr2 != null &&
            unitExpr != null) break;
        throw new MongoSodaException("Invalid date operator");

    // Other opType values skip field validation.
    default:
      return;
    }
  }

  @Override
  int getReturnType() {
    return 0;
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    BsonValue val = dateExpr.evaluate(ctx);
    // A null or missing start date yields null before any other argument is evaluated or checked.
    if (val == null || val.isNull())
      return BSON_NULL;
    else if (val.isDateTime()) {
      long dl = val.asDateTime().getValue();
      String tz = "Z";
      if (tzExpr != null) {
        val = tzExpr.evaluate(ctx);
        if (val == null || !val.isString())
          throw new MongoSodaException("Invalid type value for date operator");
        // The zone string goes to ZoneId.of, which accepts region IDs and offsets such as
        // "+05:30"; an unknown ID makes it throw DateTimeException.
        tz = val.asString().getValue(); 
      }
      // Get the input date
      Instant ins = Instant.ofEpochMilli(dl);
      ZonedDateTime date1 = ZonedDateTime.ofInstant(ins, ZoneId.of(tz));

      // get the unit of time and its value
      long amount = 0;
      if (opType != DATEDIFF) {
        val = amountExpr.evaluate(ctx);
        if (val == null || !val.isNumber())
          throw new MongoSodaException("Invalid type value for date operator");
        // longValue truncates a double amount, so 1.5 units adds 1.
        amount = val.asNumber().longValue();
      }
      val = unitExpr.evaluate(ctx);
      if (val == null || !val.isString()) 
        throw new MongoSodaException("Invalid type value for date operator");
      String unit = val.asString().getValue();

      ZonedDateTime date2 = null;
      if (opType == DATEDIFF) {
        // calculate the second value for the diff
        val = dateExpr2.evaluate(ctx);
        // Unlike the start date, a null or missing end date throws instead of yielding null.
        if (val == null || !val.isDateTime())
          throw new MongoSodaException("Invalid type value for date operator");
        dl = val.asDateTime().getValue();
        ins = Instant.ofEpochMilli(dl);
        date2 = ZonedDateTime.ofInstant(ins,ZoneId.of(tz));
      }

      // Calculate the value of the diff in the case of DATEDIFF
      long diff = 0;
      switch (unit) {
        case ("year"):
          if (opType == DATEDIFF) {
            // Counts calendar-year boundaries, not elapsed years: the last day of one year to the
            // first day of the next gives 1.
            diff = date2.getYear() - date1.getYear();
          } else if (opType == DATEADD) {
            date1 = date1.plusYears(amount);
          } else {
            date1 = date1.minusYears(amount);
          }
          break;
        case ("quarter"):
          if (opType == DATEDIFF) {
            // Quarter index = year*4 + (month-1)/3. March falls in quarter 0 and April in quarter
            // 1, so March to April gives 1.
            diff = date2.getYear() * 4 + (date2.getMonthValue() - 1) / 3 - date1.getYear() * 4 - (date1.getMonthValue() - 1) / 3;
          } else if (opType == DATEADD) {
            // A quarter is handled as three months.
            date1 = date1.plusMonths(amount * 3);
          } else {
            date1 = date1.minusMonths(amount * 3);
          }
          break;
        case ("month"):
          if (opType == DATEDIFF) {
            // Month index = year*12 + month, so the time of day and the day of month are ignored.
            diff = date2.getYear() * 12 + date2.getMonthValue() - date1.getYear() * 12 - date1.getMonthValue();
          } else if (opType == DATEADD) {
            // plusMonths clamps to the month's last day: January 31 plus one month becomes the end
            // of February.
            date1 = date1.plusMonths(amount);
          } else {
            date1 = date1.minusMonths(amount);
          }
          break;
        case ("day"):
          if (opType == DATEDIFF) {
            // Compares local calendar days only, so 23:59 to 00:01 the next day gives 1.
            diff = date2.toLocalDate().toEpochDay() - date1.toLocalDate().toEpochDay();
          } else if (opType == DATEADD) {
            // plusDays keeps the local time across offset changes, while plusHours and smaller
            // units add exact durations.
            date1 = date1.plusDays(amount);
          } else {
            date1 = date1.minusDays(amount);
          }
          break;
        case ("hour"):
          if (opType == DATEDIFF) {
            // Truncating both ends first counts hour boundaries: 10:59 to 11:01 gives 1.
            diff = ChronoUnit.HOURS.between(date1.truncatedTo(ChronoUnit.HOURS), date2.truncatedTo(ChronoUnit.HOURS));
          } else if (opType == DATEADD) {
            date1 = date1.plusHours(amount);
          } else {
            date1 = date1.minusHours(amount);
          }
          break;
        case ("minute"):
          if (opType == DATEDIFF) {
            diff = ChronoUnit.MINUTES.between(date1.truncatedTo(ChronoUnit.MINUTES), date2.truncatedTo(ChronoUnit.MINUTES));
          } else if (opType == DATEADD) {
            date1 = date1.plusMinutes(amount);
          } else {
            date1 = date1.minusMinutes(amount);
          }
          break;
        case ("second"):
          if (opType == DATEDIFF) {
            diff = ChronoUnit.SECONDS.between(date1.truncatedTo(ChronoUnit.SECONDS), date2.truncatedTo(ChronoUnit.SECONDS));
          } else if (opType == DATEADD) {
            date1 = date1.plusSeconds(amount);
          } else {
            date1 = date1.minusSeconds(amount);
          }
          break;
        case ("millisecond"):
          if (opType == DATEDIFF) {
            // Milliseconds are the finest unit stored, so this is the exact elapsed difference.
            diff = ChronoUnit.MILLIS.between(date1.toInstant(), date2.toInstant());
          } else if (opType == DATEADD) {
            date1 = date1.plus(amount, ChronoUnit.MILLIS);
          } else {
            date1 = date1.minus(amount, ChronoUnit.MILLIS);
          }
          break;
        case ("week"):
          if (opType == DATEDIFF) {
            // weeks start on Sunday (1970-01-01, epoch day 0, was a Thursday)
            diff = Math.floorDiv(date2.toLocalDate().toEpochDay() + 4, 7) - Math.floorDiv(date1.toLocalDate().toEpochDay() + 4, 7);
          } else if (opType == DATEADD) {
            date1 = date1.plusWeeks(amount);
          } else {
            date1 = date1.minusWeeks(amount);
          }
          break;
        default:
          // An unknown unit is detected only here, after the amount and the dates have been
          // evaluated.
          throw new MongoSodaException("Invalid type value for date operator");
      }
      // Return result
      if (opType == DATEDIFF) {
        return (new BsonInt64(diff));
      }
      // Add and subtract return the shifted instant as a BSON date.
      return (new BsonDateTime(date1.toInstant().toEpochMilli()));
    }
    // A start date that is neither null nor a date (a string, for example) throws.
    throw new MongoSodaException("Invalid type value for date operator");
  }
}
