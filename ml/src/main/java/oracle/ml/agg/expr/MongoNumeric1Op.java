/*
 * Evaluates single-operand math operators ($abs, $ceil, $exp, $floor, $ln, $log10, $sqrt, $trunc),
 * chosen by opType. evaluate computes the operand, returns BSON null for a missing or null value
 * and rejects non-numbers. It then loads the number into one of four locals by BSON type and
 * switches on opType. $abs keeps the input type, and the rounding operators keep Decimal128 as
 * Decimal128 and return integer types unchanged. The exponential, logarithm and root operators
 * always return a double.
 */
package oracle.ml.agg.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

import oracle.ml.MongoSodaException;

import org.bson.BsonDecimal128;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNumber;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

class MongoNumeric1Op extends MongoExpression
{
    /**
     * opType codes; createExpression passes the one that matches the operator name.
     */
    final static int ABS = 0, CEIL = 1, EXP = 2, FLOOR = 3, LN = 4, LOG10 = 5, SQRT = 6, TRUNC = 7;

    private MongoExpression expr;

    MongoNumeric1Op(String op, int stype, BsonValue value) throws MongoSodaException
    {
        opType = stype;
        opName = op;
        expr = createExpression(value);
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException
    {
        BsonValue val = expr.evaluate(ctx);
        BigDecimal d = null;
        double dval = 0.0;
        long lval = 0;
        int ival = 0;

        if (val == null || val.isNull())
            return BSON_NULL;

        // Strings, booleans, dates and other non-number values throw instead of yielding null.
        if (!(val instanceof BsonNumber))
            throw new MongoSodaException("operator only apply to number type");
        // Exactly one local is filled according to the type and the others stay zero, so each case
        // below tests d, then dval, lval and ival in turn. A zero of any type fails every non-zero
        // test and reaches the case's final return.
        if (val.isDecimal128())
        {
            d = val.asDecimal128().decimal128Value().bigDecimalValue();
        }
        else if (val.isDouble())
        {
            dval = val.asDouble().getValue();
        }
        else if (val.isInt64())
        {
            lval = val.asInt64().getValue();
        }
        else if (val.isInt32())
        {
            ival = val.asInt32().getValue();
        }

        switch (opType)
        {
        case ABS:
            if (d != null)
            {
                return new BsonDecimal128(new Decimal128(d.abs()));
            }
            // Example: Int32 -5 leaves d null and dval and lval zero, so ival produces
            // BsonInt32(5). A positive value is returned as the same object.
            if (dval != 0.0)
            {
                return (dval > 0) ? val : new BsonDouble(-dval);
            }
            if (lval != 0)
            {
                return (lval > 0) ? val : new BsonInt64(-lval);
            }
            if (ival != 0)
            {
                return (ival > 0) ? val : new BsonInt32(-ival);
            }
            // A zero of any non-decimal type is returned unchanged.
            return val;
        case CEIL:
            if (d != null)
            {
                // Decimal128 2.1 becomes 3 through setScale(0, CEILING).
                return new BsonDecimal128(new Decimal128(d.setScale(0,
                        RoundingMode.CEILING)));
            }

            if (dval != 0.0)
                return new BsonDouble(Math.ceil(dval));
            // Int32 and Int64 values are already whole, so they, and a double zero, are returned
            // as they are.
            return val;
        case EXP:
            if (d != null)
            {
                // Decimal128 input is converted to double first, so digits beyond double precision
                // are lost for $exp, $ln, $log10 and $sqrt.
                return new BsonDouble(
                        Math.exp(d.doubleValue()));
            }
            if (dval != 0.0)
                return new BsonDouble(Math.exp(dval));
            if (lval != 0)
                return new BsonDouble(Math.exp(lval));
            if (ival != 0)
                return new BsonDouble(Math.exp(ival));
            // Any zero input gives e^0 = 1.0 as a double.
            return new BsonDouble(1.0);

        case FLOOR:
            if (d != null)
            {
                return new BsonDecimal128(new Decimal128(d.setScale(0,
                        RoundingMode.FLOOR)));
            }
            if (dval != 0.0)
                return new BsonDouble(Math.floor(dval));

            return val;

        case LN:
            if (d != null)
            {
                return new BsonDouble(
                        Math.log(d.doubleValue()));
            }
            if (dval != 0.0)
                return new BsonDouble(Math.log(dval));
            if (lval != 0)
                return new BsonDouble(Math.log(lval));
            if (ival != 0)
                return new BsonDouble(Math.log(ival));
            // A zero input reaches Math.log(0.0), which is negative infinity; a negative input
            // earlier in this case gives NaN, as Math.log defines.
            return new BsonDouble(Math.log(0.0));

        case LOG10:
            if (d != null)
            {
                return new BsonDouble(
                        Math.log10(d.doubleValue()));
            }
            if (dval != 0.0)
                return new BsonDouble(Math.log10(dval));
            if (lval != 0)
                return new BsonDouble(Math.log10(lval));
            if (ival != 0)
                return new BsonDouble(Math.log10(ival));
            // A zero input likewise yields negative infinity, and a negative one NaN.
            return new BsonDouble(Math.log10(0.0));

        case SQRT:
            if (d != null)
            {
                return new BsonDouble(Math.sqrt(d.doubleValue()));
            }
            if (dval != 0.0)
                return new BsonDouble(Math.sqrt(dval));
            if (lval != 0)
                return new BsonDouble(Math.sqrt(lval));
            if (ival != 0)
                return new BsonDouble(Math.sqrt(ival));
            // A zero input gives 0.0, and negative inputs above give NaN from Math.sqrt.
            return new BsonDouble(Math.sqrt(0.0));
        case TRUNC:
            if (d != null)
            {
                return new BsonDecimal128(new Decimal128(d.setScale(0,
                        RoundingMode.DOWN)));
            }
            if (dval != 0.0)
                return new BsonDouble(dval < 0 ? Math.ceil(dval) : Math.floor(dval));
            return val;
        default:
            break;
        }
        // Reached only for an opType outside the listed codes, in which case evaluate returns Java
        // null.
        return null;
    }

    @Override
    int getReturnType()
    {
        return 0;
    }

}
