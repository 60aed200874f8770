/*
 * Extracts calendar fields from a date, formats a date as a string, splits a date into a parts
 * document, or builds a date from a string or a parts document. The constructor accepts either a
 * bare expression or a document whose date or dateString field (or, for $dateFromParts, the whole
 * document) becomes the date expression, plus optional timezone, format and onNull. evaluate
 * handles the two "from" operators first. For the others it reads epoch milliseconds from a date
 * or an ObjectId, moves them into the zone and picks the requested field. $dateToString and parser
 * share the same %-specifier letters, though parser supports fewer of them.
 */
package oracle.ml.agg.expr;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;

import oracle.ml.MongoSodaException;

import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.types.ObjectId;

// -----------------------------------------------------------------------------
// Implementes $dayOfWeek, $dayOfMonth, $dayOfYear, $hour, $isoDayOfWeek, 
//  $isoWeek, $isoWeekYear, $millisecond, $minute, $month, $second, $week,
//  $year, $dateToString and $dateFromString
// The expression must be either datetime in milliseconds or ObjectId whose
// value is an absolute time; $dateFromString takes a date time string
// -----------------------------------------------------------------------------

class MongoDatePartsOp extends MongoExpression {
  // The opType constants
  final static int DAYOFWEEK  = 0;
  final static int DAYOFMONTH = 1;
  final static int DAYOFYEAR  = 2;
  final static int HOUR = 3; 
  final static int ISODAYOFWEEK  = 4;
  final static int ISOWEEK = 5;
  final static int ISOWEEKYEAR = 6;
  final static int MILLISECOND = 7; 
  final static int MINUTE = 8; 
  final static int MONTH = 9;
  final static int SECOND = 10;
  final static int WEEK  = 11;
  final static int YEAR = 12;
  final static int DATETOPARTS = 13;
  final static int DATETOSTRING = 14;
  final static int DATEFROMSTRING = 15;
  final static int DATEFROMPARTS = 16;

  // The date expression to evaluate
  MongoExpression dateExpr;  

  // The time zone expression
  MongoExpression timeZone; 

  // Parse format
  String format;

  // what to return if the date expression is null
  MongoExpression onNull; 

  /**
   * Defaults for missing parts in $dateFromParts: month and day start at 1, and the time fields at
   * 0.
   */
  static final BsonInt32 ONE = new BsonInt32(1), ZERO = new BsonInt32(0);

  MongoDatePartsOp(String op, int stype, BsonValue value) 
                      throws MongoSodaException {
    opType = stype; 
    opName = op;
    if (value.isDocument()) {
      BsonDocument doc = value.asDocument();
      // For $dateFromParts the whole document is evaluated as an object expression, and the result
      // is read as the parts document in evaluate.
      BsonValue val = (opType == DATEFROMPARTS) ? doc // the parts, evaluated as an object
          : doc.get(opType == DATEFROMSTRING ? "dateString" : "date");
      if (val == null)
        throw new MongoSodaException("Missing date field");
      dateExpr = MongoExpression.createExpression(val);
      val =  doc.get("timezone");
      if (val != null)
        timeZone = MongoExpression.createExpression(val);
      // Only $dateToString and $dateFromString read format and onNull; for the other operators
      // these fields stay null.
      if (opType != DATETOSTRING && opType != DATEFROMSTRING)
        return;
      val = doc.get("format");
      // A non-string format is ignored, leaving the default output or parsing.
      if (val != null && val.isString())
        format = val.asString().getValue(); 
      val =  doc.get("onNull");
      if (val != null)
        onNull = MongoExpression.createExpression(val);
    } else {
      // The bare form has no time zone, format or onNull, so it works in UTC and null input
      // returns BSON null.
      dateExpr = MongoExpression.createExpression(value);
    }
  }

  @Override
  int getReturnType() {
    return 0;
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    BsonValue val = dateExpr.evaluate(ctx);
    // A null or missing date gives onNull when set, otherwise BSON null.
    if (val == null || val.isNull())
      return (onNull == null ? BSON_NULL : onNull.evaluate(ctx));
    // DATEFROMSTRING return the argument time parts
    if (opType == DATEFROMSTRING) {
      long epoch;
      ZonedDateTime zdt;
      String tz = "Z";
      if (timeZone != null) {
        BsonValue tzVal = timeZone.evaluate(ctx);
        if (tzVal == null || !tzVal.isString())
          throw new MongoSodaException("Invalid type value for date operator");
        tz = tzVal.asString().getValue();
      }
      // An offset written in the string overrides the zone given to withZone.
      try {
        // a string without an offset is in the time zone, UTC by default
        zdt = ZonedDateTime.parse(val.asString().getValue(),
            (format == null ? DateTimeFormatter.ISO_DATE_TIME : parser(format)).withZone(ZoneId.of(tz)));
      } catch (DateTimeParseException d) {
        // Return error
        throw new MongoSodaException("Invalid value for $dateFromString");
      }
      // Sub-millisecond digits are dropped: nano 123456789 contributes 123 ms.
      epoch = zdt.toEpochSecond() * 1000;
      int millis = (zdt.getNano() / 1000000);
      epoch += millis; // toEpochSecond() floors: the millis always add
      return new BsonDateTime(epoch);
    }
    if (opType == DATEFROMPARTS) {
      BsonDocument p = val.asDocument();
      // Without a timezone field the parts are read in UTC; the year field is required.
      String tz = p.containsKey("timezone") ? p.getString("timezone").getValue() : "Z";
      // Builds from January 1 and adds each part as an offset, so out-of-range parts roll over:
      // month 13 becomes January of the next year, and day 0 becomes the last day of the previous
      // month.
      return new BsonDateTime(ZonedDateTime.of(p.getNumber("year").intValue(), 1, 1, 0, 0, 0, 0, ZoneId.of(tz))
          .plusMonths(p.getNumber("month", ONE).longValue() - 1)
          .plusDays(p.getNumber("day", ONE).longValue() - 1)
          .plusHours(p.getNumber("hour", ZERO).longValue())
          .plusMinutes(p.getNumber("minute", ZERO).longValue())
          .plusSeconds(p.getNumber("second", ZERO).longValue())
          .plus(p.getNumber("millisecond", ZERO).longValue(), ChronoUnit.MILLIS)
          .toInstant().toEpochMilli());
    }
    long epochMillis;
    if (val.isDateTime()) { 
      epochMillis = val.asDateTime().getValue();
    } else if (val.isObjectId()) {
      ObjectId oid = val.asObjectId().getValue();
      epochMillis = oid.getDate().getTime();
    } else 
      throw new MongoSodaException("Invalid type value for date operator");
    // get the time zone value
    String tz = "Z";
    if (timeZone != null) {
      val = timeZone.evaluate(ctx);
      if (val == null || !val.isString())
        throw new MongoSodaException("Invalid type value for date operator");
      tz = val.asString().getValue(); 
    }
    Instant ins = Instant.ofEpochMilli(epochMillis);
    ZonedDateTime zdt = ZonedDateTime.ofInstant(ins,ZoneId.of(tz));
    // The week is computed once for both WEEK and %U. dayOfWeek % 7 makes Sunday 0, so if January
    // 1 is a Monday, (1+6-1)/7 = 0, and the next Sunday, day 7, gives (7+6-0)/7 = 1.
    int part = 0, week = (zdt.getDayOfYear() + 6 - zdt.getDayOfWeek().getValue() % 7) / 7;
    switch (opType) {
    case DAYOFWEEK:
      part = zdt.getDayOfWeek().getValue(); // Mon = 1,... SUn = 7
      // To get the expected result, Sunday = 1.. Sat = 7
      part = part % 7 + 1;
      break;
    case DAYOFMONTH:
      part = zdt.getDayOfMonth(); 
      break;
    case DAYOFYEAR:
      part = zdt.getDayOfYear(); 
      break;
    case HOUR:
      part = zdt.getHour(); 
      break;
    case ISODAYOFWEEK: // $isoDayOfWeek
      part = zdt.getDayOfWeek().getValue(); 
      break;
    case ISOWEEK: // $isoWeek
     // ISO weeks run from 1 to 53 and start on Monday.
     part = zdt.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
      break;
    case WEEK: // weeks start on Sunday; the days before the first Sunday are week 0
      part = week;
      break;
    case ISOWEEKYEAR: // $isoWeekYear
      // The ISO week-based year can differ from the calendar year for days near January 1.
      part = zdt.get(IsoFields.WEEK_BASED_YEAR);
      break;
    case MILLISECOND: 
      part = zdt.getNano() / 1000000; 
      break;
    case MINUTE: 
      part = zdt.getMinute(); 
      break;
    case MONTH:  
      part = zdt.getMonth().getValue();
      break;
    case SECOND: 
      part = zdt.getSecond(); 
      break;
    case YEAR: 
      part = zdt.getYear(); 
      break;
    case DATETOPARTS:
      // The parts are in the requested zone, but the zone itself is not included in the document.
      BsonDocument parts = new BsonDocument("year", new BsonInt32(zdt.getYear()));
      parts.put("month", new BsonInt32(zdt.getMonthValue()));
      parts.put("day", new BsonInt32(zdt.getDayOfMonth()));
      parts.put("hour", new BsonInt32(zdt.getHour()));
      parts.put("minute", new BsonInt32(zdt.getMinute()));
      parts.put("second", new BsonInt32(zdt.getSecond()));
      parts.put("millisecond", new BsonInt32(zdt.getNano() / 1000000));
      return parts;
    case DATETOSTRING:
      // Return ISO Date time string, with the Z suffix in UTC only
      String str = zdt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"))
          + (zdt.getZone().normalized().equals(ZoneOffset.UTC) ? "Z" : "");
      if (format != null) {
        // Apply the format specifiers in the time zone
        StringBuilder sb = new StringBuilder();
        // Offset in minutes, so +05:30 gives 330.
        int off = zdt.getOffset().getTotalSeconds() / 60;
        for (int i = 0; i < format.length(); i++) {
          if (format.charAt(i) != '%') {
            sb.append(format.charAt(i));
            continue;
          }
          int v, w = 2; // the value and its digits
          // Incrementing i consumes the specifier letter; a trailing % has no letter, maps to ' '
          // and throws.
          switch (++i < format.length() ? format.charAt(i) : ' ') {
          case 'Y': v = zdt.getYear(); w = 4; break;
          case 'm': v = zdt.getMonthValue(); break;
          case 'd': v = zdt.getDayOfMonth(); break;
          case 'H': v = zdt.getHour(); break;
          case 'M': v = zdt.getMinute(); break;
          case 'S': v = zdt.getSecond(); break;
          case 'L': v = zdt.getNano() / 1000000; w = 3; break;
          case 'j': v = zdt.getDayOfYear(); w = 3; break;
          case 'w': v = zdt.getDayOfWeek().getValue() % 7 + 1; w = 1; break;
          case 'u': v = zdt.getDayOfWeek().getValue(); w = 1; break;
          case 'U': v = week; break;
          case 'V': v = zdt.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR); break;
          case 'G': v = zdt.get(IsoFields.WEEK_BASED_YEAR); w = 4; break;
          // Builds hhmm from minutes: 330 gives 5*100+30 = 530, printed "+0530"; -330 gives -530,
          // printed "-0530".
          case 'z': v = Math.abs(off / 60 * 100 + off % 60); w = 4; sb.append(off < 0 ? '-' : '+'); break;
          // Prints the offset as signed minutes, padded to three digits: 60 becomes "+060".
          case 'Z': v = Math.abs(off); w = 3; sb.append(off < 0 ? '-' : '+'); break;
          case '%': sb.append('%'); continue;
          default: throw new MongoSodaException("Invalid format for $dateToString");
          }
          // Zero-pads to the width but never truncates, so year 12345 prints all five digits.
          sb.append(String.format("%0" + w + "d", v));
        }
        // A format replaces the default ISO string entirely.
        str = sb.toString();
      }
      return  new BsonString(str);  
    }
    // Every single-field operator returns its value as an int32.
    return (new BsonInt32(part));
  }

  // The parser of a $dateFromString format: its specifiers, other characters literal
  private static DateTimeFormatter parser(String format) throws MongoSodaException {
    // Characters other than specifiers are matched literally; each specifier parses a fixed number
    // of digits.
    DateTimeFormatterBuilder b = new DateTimeFormatterBuilder();
    for (int i = 0; i < format.length(); i++) {
      if (format.charAt(i) != '%') {
        b.appendLiteral(format.charAt(i));
        continue;
      }
      // A trailing % has no letter, maps to ' ' and throws, as in $dateToString.
      switch (++i < format.length() ? format.charAt(i) : ' ') {
      case 'Y': b.appendValue(ChronoField.YEAR, 4); break;
      case 'm': b.appendValue(ChronoField.MONTH_OF_YEAR, 2); break;
      case 'd': b.appendValue(ChronoField.DAY_OF_MONTH, 2); break;
      case 'H': b.appendValue(ChronoField.HOUR_OF_DAY, 2); break;
      case 'M': b.appendValue(ChronoField.MINUTE_OF_HOUR, 2); break;
      case 'S': b.appendValue(ChronoField.SECOND_OF_MINUTE, 2); break;
      case 'L': b.appendValue(ChronoField.MILLI_OF_SECOND, 3); break;
      case 'j': b.appendValue(ChronoField.DAY_OF_YEAR, 3); break;
      // Parses a signed four-digit offset such as "+0530", which overrides the zone applied in
      // evaluate.
      case 'z': b.appendOffset("+HHMM", "+0000"); break;
      case '%': b.appendLiteral('%'); break;
      default: throw new MongoSodaException("Invalid format for $dateFromString");
      }
    }
    // Defaulting the hour lets date-only formats such as "%Y-%m-%d" resolve to midnight instead of
    // failing to yield a ZonedDateTime.
    return b.parseDefaulting(ChronoField.HOUR_OF_DAY, 0).toFormatter();
  }
}
