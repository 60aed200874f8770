/*
 * Evaluates the arithmetic operators chosen by opType on operands built from a BSON array. The
 * constructor turns each array element into a sub-expression and checks the operand count.
 * evaluate computes the first two operands up front and returns null if a required one is null. It
 * then branches on opType, and only ADD and MULT evaluate further operands as they go. Result
 * types follow the operand types: Decimal128 stays decimal where the branch handles it, doubles
 * stay double, and integers narrow to Int32 where they fit.
 */
package oracle.ml.agg.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNumber;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

class MongoNumericOp extends MongoExpression {
  /**
   * Op codes passed in as stype by the caller; they pick the branch in evaluate and the
   * operand-count rule in the constructor.
   */
  final static int ADD = 0;
  final static int DIVIDE = 1;
  final static int MOD = 2;
  final static int MULT = 3;
  final static int POW = 4;
  final static int ROUND = 5;
  final static int SUBTRT = 6;
  int size;
  /**
   * Operand expressions in array order; evaluate always computes the first two, and only ADD and
   * MULT go on to later ones.
   */
  MongoExpression [] exprs = null;

  MongoNumericOp(String op, int stype, BsonValue expr)
    throws MongoSodaException {
    opType = stype;
    opName = op;
    if (!expr.isArray()) {
      throw new MongoSodaException("Invalid arithmetic operator");
    }
    BsonArray array = expr.asArray();
    int size = array.size();
    exprs = new MongoExpression[size];
    int i = 0;
    for (BsonValue val : array) {
      exprs[i++] = MongoExpression.createExpression(val);
    }
    // ROUND takes one or two operands and the rest need at least two; only ADD and MULT accept
    // more than two, so a three-element $subtract throws here after its operands are built.
    if (size < (opType == ROUND ? 1 : 2) || size > 2 && opType != ADD && opType != MULT) {
      throw new MongoSodaException("Invalid arithmetic operators");
    }
  }

  public int getReturnType() {
    return 1;
  }

  public BsonValue evaluate(MongoExprContext ctx)
    throws MongoSodaException {
    BsonValue val = exprs[0].evaluate(ctx);
    BsonValue val2 = (exprs.length > 1) ? exprs[1].evaluate(ctx) : null;
    // A null or missing first operand yields null for every op.
    if (val == null || val.isNull()) {
      return BSON_NULL;
    }

    // 2nd operand can be null for round operation
    if (opType != ROUND) {
      if (val2 == null || val2.isNull()) {
        return BSON_NULL;
      }
    }

    // Apart from ADD and SUBTRT, which also accept dates, a non-number operand gives NaN rather
    // than an error; val2 may be null only for single-operand ROUND, which passes this check.
    if ((!(val instanceof BsonNumber ) || !(val2 instanceof BsonNumber || val2 == null))
        && opType != ADD && opType != SUBTRT) {
      return BSON_NaN;
    } else {
      // decimal holds the first operand's exact value when it is Decimal128, and its being
      // non-null marks that case for the branches below.
      BigDecimal decimal = (val.isDecimal128()) ?
        val.asDecimal128().decimal128Value().bigDecimalValue() : null;
      double dval = 0.0;
      if (val.isDouble()) {
        dval = val.asDouble().getValue();
      }
      switch (opType) {
      case ADD:
        BsonDateTime date = null;
        BsonValue number = null;
        if (val.isDateTime()) {
          date = val.asDateTime();
        } else {
          number = val;
        }
        // Folds numbers left to right through BsonJsonUtils.arith (flag false here, true in MULT)
        // and sets aside at most one date; a second date throws, and the loop stops early if an
        // operand evaluates to Java null.
        int i = 1;
        int size = exprs.length;
        do {
          if (val2.isDateTime()) {
            if (date != null) {
              throw new MongoSodaException("Invalid operand for $add");
            }
            date = val2.asDateTime();
          } else {
            number = (number == null) ? val2 :
              BsonJsonUtils.arith(number, val2, false);
          }
        } while (++i != size && (val2=exprs[i].evaluate(ctx)) != null);

        // a missing operand makes the sum null
        if (i != size) {
          return BSON_NULL;
        }

        // Datetime can only be returned if it is the only datetime field
        if (date == null) {
          return number;
        } else {
          // A date plus numbers shifts the date's millisecond value by the sum truncated to long,
          // e.g. a date at 1000 plus 250.9 gives a date at 1250.
          long t = date.getValue();

          if (number.isDecimal128()) {
            t += number.asDecimal128().longValue();
          } else {
            t += number.asNumber().longValue();
          }
          return new BsonDateTime(t);
        }

      case SUBTRT:
        if (val.isDateTime()) {
          if (val2.isDateTime()) {
            // Date minus date is the gap in milliseconds as Int64, while date minus number stays a
            // date.
            long l = val.asDateTime().getValue() - val2.asDateTime().getValue();
            return new BsonInt64(l);
          } else if (val2 instanceof BsonNumber) {
            long l = val.asDateTime().getValue();
            l -= (val2.isDecimal128()) ? val2.asDecimal128().longValue() : val2.asNumber().longValue();
            return new BsonDateTime(l);
          } else {
            throw new MongoSodaException("Invalid value for $subtract");
          }
        }

        // When either side is Decimal128 the other is converted through Double.toString, so 0.1
        // becomes exactly 0.1 rather than its binary expansion, and the result is Decimal128.
        if (decimal != null || val2.isDecimal128()) {
          decimal = (decimal == null) ?
            new BigDecimal(Double.toString(val.asNumber().doubleValue())) : decimal;
          BigDecimal dec2 = (val2.isDecimal128()) ? 
            val2.asDecimal128().decimal128Value().bigDecimalValue() :
            new BigDecimal(Double.toString(val2.asNumber().doubleValue()));

          decimal = decimal.subtract(dec2);
          return new BsonDecimal128(new Decimal128(decimal));
        }

        if (val.isDouble() || val2.isDouble()) {
          dval = val.asNumber().doubleValue();
          dval -= val2.asNumber().doubleValue();
          return new BsonDouble(dval);
        } else {
          long l = val.asNumber().longValue();
          l -= val2.asNumber().longValue();
          // Integer differences strictly inside the int range come back as Int32 and all others as
          // Int64, so Integer.MIN_VALUE itself stays Int64.
          if (l < Integer.MAX_VALUE && l > Integer.MIN_VALUE) {
            return new BsonInt32((int)l);
          }
          return new BsonInt64(l);
        }

      case MULT:
        // Multiplies pairwise through arith; each later operand is checked for null and number
        // type only when reached, so a product built so far is dropped on a null or non-number.
        i = 1;
        do {
          val = BsonJsonUtils.arith(val, val2, true);
          if (++i == exprs.length) {
            break;
          }
          val2 = exprs[i].evaluate(ctx);
          if (val2 == null || val2.isNull()) {
            return BSON_NULL;
          }
          if (!(val2 instanceof BsonNumber)) {
            return BSON_NaN;
          }
        } while (true);
        return val;

      case DIVIDE:
        double d1 = decimal != null ?
          decimal.doubleValue() : val.asNumber().doubleValue();

        double d2 = (val2.isDecimal128()) ?
          val2.asDecimal128().decimal128Value().bigDecimalValue().doubleValue() :
          val2.asNumber().doubleValue();
        // Division is always done in double, e.g. 7 / 2 gives 3.5 rather than 3; a zero divisor
        // gives Infinity or NaN by Java double rules.
        return new BsonDouble(d1/d2);

      case MOD:
        if (!(val instanceof BsonNumber) || !(val2 instanceof BsonNumber)) {
          throw new MongoSodaException("Invalide type for $divid");
        }
        d1 = decimal != null ?
          decimal.doubleValue() : val.asNumber().doubleValue();

        d2 = val2.isDecimal128() ?
          val2.asDecimal128().decimal128Value().bigDecimalValue().doubleValue():
          val2.asNumber().doubleValue();
        // A double on either side gives the double remainder; otherwise both are truncated to long
        // and the remainder keeps the dividend's sign, e.g. -7 mod 3 is -1 as Int32.
        if (val.isDouble() || val2.isDouble()) {
          return new BsonDouble(d1 % d2);
        }
        long l = val.asNumber().longValue() % val2.asNumber().longValue();
        if (l < Integer.MAX_VALUE && l > Integer.MIN_VALUE) {
          return new BsonInt32((int)l);
        }
        return new BsonInt64(l);

      case POW:
          if (decimal != null) {
            dval = decimal.doubleValue();
          } else {
            dval = val.asNumber().doubleValue();
          }

          d2 = (val2.isDecimal128()) ?
            val2.asDecimal128().decimal128Value().bigDecimalValue().doubleValue() :
            val2.asNumber().doubleValue();

          // The result type follows the base: a Decimal128 base gives Decimal128, an integer base
          // with a whole result inside long range gives Int64 (2 to the 10 gives 1024), and
          // anything else gives Double (2 to the -1 gives 0.5).
          double d = Math.pow(dval, d2);
          if (decimal != null) {
            return new BsonDecimal128(new Decimal128(new BigDecimal(Double.toString(d))));
          }

          if (val.isInt32() || val.isInt64()) {
            if (Math.round(d) == d) {
              if (d < Long.MAX_VALUE && d > Long.MIN_VALUE) {
                return new BsonInt64(Math.round(d));
              }
            }
          }
          return new BsonDouble(d);

      case ROUND:
        // -100 marks that no place argument was given; a place operand that is not Int32 leaves
        // -100 and so fails the range check, and valid places run from -19 to 99.
        int pos = -100;
        RoundingMode mode = RoundingMode.HALF_EVEN;

        if (val2 != null) {
          if (val2.isInt32()) {
            pos = val2.asInt32().getValue();
          }
          if (pos <= -20 || pos >= 100) {
            throw new MongoSodaException("Invalid value for $round");
          }
        }

        if (pos == -100) {
          pos = 0;
        }
        // A double is converted exactly with new BigDecimal(double) and then rounded half-to-even:
        // 2.5 at place 0 becomes 2 and returns Int64, while 3.14159 at place 2 becomes 3.14, which
        // longValueExact rejects, so Decimal128 is returned.
        decimal = (decimal == null) ?
            new BigDecimal(val.asNumber().doubleValue()) : decimal;
        decimal = decimal.setScale(pos, mode);
        try {
          l = decimal.longValueExact();
          return new BsonInt64(l);
        } catch(ArithmeticException ae) {
          return new BsonDecimal128(new Decimal128(decimal));
        }
      }
    }
    return null;
  }
}
