/*
 * Evaluates the MongoDB type-conversion operators over BSON values. The constructor parses the
 * operator argument. For $convert it reads input, to, onError and onNull from a document and
 * replaces opType with the matching $to… code, so evaluation needs no separate $convert path.
 * Every other operator wraps a single child expression. evaluate computes the child value, answers
 * null input with onNull or BSON null (except for $isNumber and $type), then converts according to
 * the source BSON type. An unsupported source type or any exception thrown during conversion falls
 * through to onError, or to a MongoSodaException when no onError is set.
 */
package oracle.ml.agg.expr;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import oracle.ml.MongoSodaException;

import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNumber;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

// -----------------------------------------------------------------------------
// Implementation of the type conversion operators $convert, $isNumber,
// $toBool, $toDate, $toDecimal, $toDouble, $toInt, $toLong, $toObjectId,
// $toString and $type
// -----------------------------------------------------------------------------

class MongoConvertOp extends MongoExpression {
  // The opType constants
  final static int CONVERT = 0;
  /**
   * CONVERT never outlives the constructor: it is always replaced by one of the TO_ codes or the
   * constructor throws, so evaluate has no CONVERT case.
   */
  final static int IS_NUMBER = 1;
  final static int TO_BOOL = 2;
  final static int TO_DATE = 3;
  final static int TO_DECIMAL = 4;
  final static int TO_DOUBLE = 5;
  final static int TO_INT = 6; 
  final static int TO_LONG = 7;
  final static int TO_OID = 8;
  final static int TO_STRING = 9;
  final static int TYPE = 10;

  /**
   * The value being converted, taken from the "input" field for $convert and from the whole
   * argument otherwise.
   */
  private MongoExpression expr;
  /**
   * Only the $convert branch assigns onError and onNull; other operators keep them null, so their
   * null input yields BSON null and their failed conversions throw.
   */
  private MongoExpression onError = null;
  private MongoExpression onNull = null;

  // MongoDB's type names, by BsonType ordinal (END_OF_DOCUMENT stands for missing)
  private static final String[] TYPE_NAMES = {"missing", "double", "string", "object", "array", "binData",
      "undefined", "objectId", "bool", "date", "null", "regex", "dbPointer", "javascript", "symbol",
      "javascriptWithScope", "int", "timestamp", "long", "decimal", "minKey", "maxKey"};

  MongoConvertOp(String op, int stype, BsonValue value) 
        throws MongoSodaException {
    opType = stype; 
    opName = op;
    if (opType == CONVERT) {
      // $convert needs a document argument; any other shape throws before any field is read.
      if (!value.isDocument())
        throw new MongoSodaException("Invalid operator $convert");
      BsonDocument doc = value.asDocument();
      expr = MongoExpression.createExpression(doc.get("input"));
      BsonValue val = doc.get("to");
      if (val == null)
        throw new MongoSodaException("Invalid operator $convert");
      // "to" may be a type name or an int32 type code; any other type leaves typeStr null and
      // typeInt -1, and the string "-1" reaches the default case and throws. For example {to: 16}
      // becomes "16" and selects TO_INT.
      String typeStr = (val.isString() ? val.asString().getValue() : null);
      int typeInt = (val.isInt32() ? val.asInt32().getValue() : -1);
      // evaluate as the conversion operator of the target type
      switch (typeStr != null ? typeStr : Integer.toString(typeInt)) {
        case "double": case "1": opType = TO_DOUBLE; break;
        case "string": case "2": opType = TO_STRING; break;
        case "objectId": case "7": opType = TO_OID; break;
        case "bool": case "8": opType = TO_BOOL; break;
        case "date": case "9": opType = TO_DATE; break;
        case "int": case "16": opType = TO_INT; break;
        case "long": case "18": opType = TO_LONG; break;
        case "decimal": case "19": opType = TO_DECIMAL; break;
        default:
          throw new MongoSodaException("Invalid operator $convert");
      }
      // These fields are read only after the switch succeeds, so an unsupported target type is
      // rejected before onError or onNull is parsed.
      onError = MongoExpression.createExpression(doc.get("onError"));
      onNull = MongoExpression.createExpression(doc.get("onNull"));
    } else {
      expr = MongoExpression.createExpression(value);
    }
  }

  @Override
  int getReturnType() {
    // The result type depends on the input value and the target, so no fixed type is reported.
    return ANY_TYPE;
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {
    BsonValue val = expr.evaluate(ctx);
    // Both a missing value (Java null) and BSON null count as null here; $isNumber and $type are
    // excluded so they can report false, "missing" or "null" instead.
    if ((val == null || val.isNull()) && opType != IS_NUMBER && opType != TYPE) {
      return (onNull == null ? BSON_NULL : onNull.evaluate(ctx));
    }
    // Parse failures such as NumberFormatException, DateTimeParseException or the ObjectId
    // constructor's IllegalArgumentException are caught below and routed to onError like an
    // unsupported type.
    try {
      switch (opType) {
        case IS_NUMBER:
          // True exactly when the value is a BsonNumber subclass; a missing value fails instanceof
          // and gives false.
          return (val instanceof BsonNumber ? BsonBoolean.TRUE : BsonBoolean.FALSE); 

        case TO_BOOL:
          return toBoolean(val);

        case TO_DATE:
          if (val.isNumber()) {
            // isNumber covers int32, int64 and double, each read as epoch milliseconds.
            return new BsonDateTime(val.asNumber().longValue());
          } else if (val.isDecimal128()) {
            // BigDecimal.longValue drops the fraction, so 1.9 becomes 1 ms.
            return new BsonDateTime(val.asDecimal128().decimal128Value().bigDecimalValue().longValue());
          } else if (val.isObjectId()) {
            // An ObjectId stores its time in whole seconds, so the resulting date always has zero
            // milliseconds.
            return new BsonDateTime(val.asObjectId().getValue().getDate().getTime());
          } else if (val.isString()) {
           // parse the date time string, in UTC without an offset
           ZonedDateTime zdt = ZonedDateTime.parse(val.asString().getValue(),
               DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC));
           // With the zone set to UTC, an offset in the string still wins. The millis are added
           // separately; for example, epoch second 10 with nano 250000000 gives 10000 + 250 =
           // 10250.
           long epoch = zdt.toEpochSecond() * 1000;
           int millis = zdt.getNano() / 1000000;
           epoch += millis; // toEpochSecond() floors: the millis always add
           return new BsonDateTime(epoch);
          } else if (val.isDateTime()) {
            return val;
          }
          // Unsupported source types leave the switch and end in onError or an exception.
          break;
          
        case TO_DECIMAL:
          if (val.isInt32() || val.isInt64()) {
            // int32 and int64 are widened to long and stored exactly.
            return new BsonDecimal128(new Decimal128(val.asNumber().longValue()));
          } else if (val.isDouble()) {
            // Going through Double.toString keeps the shortest decimal form, so 0.1 becomes
            // exactly 0.1 rather than its binary expansion. NaN and Infinity make BigDecimal
            // throw, which routes to onError.
            return new BsonDecimal128(new Decimal128(new BigDecimal(Double.toString(val.asDouble().getValue()))));
          } else if (val.isDecimal128()) {
            return val;
          } else if (val.isBoolean()) {
            return (val.asBoolean().getValue() ?
                    new BsonDecimal128(Decimal128.parse("1")) :
                    new BsonDecimal128(Decimal128.parse("0")));
          } else if (val.isString()) {
            // parse it
            return new BsonDecimal128(Decimal128.parse(val.asString().getValue()));
          } else if (val.isDateTime()) {
            // A date converts to its epoch milliseconds.
            return new BsonDecimal128(new Decimal128(val.asDateTime().getValue()));
          }
          break;

        case TO_DOUBLE:
          if (val.isNumber()) {
            // isNumber also matches double, so int32, int64 and double all take this branch.
            return new BsonDouble(val.asNumber().doubleValue());
          } else if (val.isDecimal128()) {
            // BigDecimal.doubleValue rounds a decimal that has more digits than a double holds.
            return new BsonDouble(val.asDecimal128().getValue().bigDecimalValue().doubleValue());
          } else if (val.isBoolean()) {
            return (val.asBoolean().getValue() ? 
                    new BsonDouble(1.0) :
                    new BsonDouble(0.0));
          } else if (val.isString()) {
            // parse it
            return new BsonDouble(Double.parseDouble(val.asString().getValue()));
          } else if (val.isDateTime()) {
            // A date converts to its epoch milliseconds.
            return new BsonDouble(val.asDateTime().getValue());
          }
          break;

        case TO_INT:
          if (val.isNumber()) {
            // Narrowing follows Java: a double 3.9 gives 3.
            return new BsonInt32(val.asNumber().intValue());
          } else if (val.isDecimal128()) {
            return new BsonInt32(val.asDecimal128().getValue().bigDecimalValue().intValue());
          } else if (val.isBoolean()) {
            return (val.asBoolean().getValue() ? 
                    new BsonInt32(1) :
                    new BsonInt32(0));
          } else if (val.isString()) {
            // parse it
            return new BsonInt32(Integer.parseInt(val.asString().getValue()));
          } else if (val.isDateTime()) {
            long l = val.asDateTime().getValue();
            // Dates whose epoch millisecond count exceeds the int range break out to onError; for
            // example, 3000000000 is greater than 2147483647.
            if (l > Integer.MAX_VALUE ||
                l < Integer.MIN_VALUE)
              break;
            return new BsonInt32((int) l);
          }
          break;

        case TO_LONG:
          if (val.isInt64()) {
            // Checked before isNumber, which also matches int64, so an existing long is returned
            // unchanged.
            return val; 
          } else if (val.isNumber()) {
            // int32 is widened, and a double is truncated toward zero.
            return new BsonInt64(val.asNumber().longValue());
          } else if (val.isDecimal128()) {
            return new BsonInt64(val.asDecimal128().getValue().bigDecimalValue().longValue());
          } else if (val.isBoolean()) {
            return (val.asBoolean().getValue() ? 
                    new BsonInt64(1) :
                    new BsonInt64(0));
          } else if (val.isString()) {
            // parse it
            return new BsonInt64(Long.parseLong(val.asString().getValue()));
          } else if (val.isDateTime()) {
            return new BsonInt64(val.asDateTime().getValue());
          }
          break;

        case TO_OID:
          // Only an ObjectId or a string of exactly 24 hex characters converts; other strings make
          // the ObjectId constructor throw.
          if (val.isObjectId())
            return val;
          else if (val.isString())
            return new BsonObjectId(new ObjectId(val.asString().getValue()));
          break;

        case TO_STRING:
          if (val.isInt32() || val.isInt64()) {
            return new BsonString(Long.toString(val.asNumber().longValue())); 
          } else if (val.isDouble()) {
            // Double.toString uses Java's format, so 5 prints as "5.0" and 1e10 as "1.0E10".
            return new BsonString(Double.toString(val.asNumber().doubleValue())); 
          } else if (val.isString()) {
            return val;
          } else if (val.isBoolean()) {
            return (val.asBoolean().getValue() ? 
                    new BsonString("true") :
                    new BsonString("false"));
          } else if (val.isDecimal128()) {
            // BigDecimal.toString may use exponent notation for very large or very small scales.
            return new BsonString(val.asDecimal128().decimal128Value().bigDecimalValue().toString());
          } else if (val.isObjectId()) {
            return new BsonString(val.asObjectId().getValue().toHexString());
          } else if (val.isDateTime()) {
            // Formats in UTC with three millisecond digits; the XXX pattern prints "Z" for the
            // zero offset.
            Instant ins = Instant.ofEpochMilli(val.asDateTime().getValue());
            ZonedDateTime zdt = ZonedDateTime.ofInstant(ins, ZoneId.of("Z"));
            String str = zdt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
            return new BsonString(str);
          }
          break;

        case TYPE:
          // TYPE_NAMES follows the BsonType ordinal order, so a BSON null maps to "null" and a
          // missing value to index 0, "missing".
          return new BsonString(TYPE_NAMES[val == null ? 0 : val.getBsonType().ordinal()]);

        default:
          break;
      }
    } catch (Exception e) {
      // conversion failed, handled below
    }
    // Reached after any break or caught exception.
    if (onError != null) {
      return onError.evaluate(ctx);
    }
    throw new MongoSodaException("Invalid value for type conversion");
  }
}
