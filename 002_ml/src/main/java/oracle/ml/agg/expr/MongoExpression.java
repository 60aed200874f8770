package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonUndefined;
import org.bson.BsonValue;

public abstract class MongoExpression
{
    static final int ANY_TYPE = -1;

    public static final BsonValue BSON_NULL = new BsonNull();
    static final BsonValue BSON_UNDEFINED = new BsonUndefined();
    static final BsonValue BSON_NaN = new BsonDouble(Double.NaN);

    protected int opType;
    protected String opName;

    MongoExpression()
    {
    }

    /**
     * To get SODA type of an expression.
     * 
     * @return data type
     */
    abstract int getReturnType();

    /**
     * To evaluate an expression to produce a SODA value
     * 
     * @param ctx expression context. It contains the bindings of current document and current
     *            result value.
     * @return value to be retrieved
     * @throws MongoSodaException
     */
    public abstract BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException;

    public String getOp()
    {
        return opName;
    }

    /**
     * To evaluate an expression to retrieve a specific data within the document. By default it
     * simply evaluates the expression.
     * 
     * @param ctx expression context. It contains the bindings of current document and current
     *            result value.
     * @return value to be retrieved
     * @throws MongoSodaException
     */
    public BsonValue evaluateOrSelect(MongoExprContext ctx) throws MongoSodaException
    {
        return evaluate(ctx);
    }

    protected BsonBoolean toBoolean(BsonValue val)
    {
        if (val != null && val.isBoolean())
        {
            return val.asBoolean();
        }

        if (val == null || val.isNull())
        {
            return BsonBoolean.FALSE;
        }

        if (val.getBsonType().equals(BsonType.UNDEFINED))
        {
            return BsonBoolean.FALSE;
        }

        if (val.isNumber())
        {
            return (val.asNumber().doubleValue() == 0) ? BsonBoolean.FALSE : BsonBoolean.TRUE;
        }

        return BsonBoolean.TRUE;
    }

    public static MongoExpression createExpression(BsonValue expr) throws MongoSodaException
    {
        MongoExpression root;

        if (expr == null)
        {
            return null;
        }
        if (expr.isDocument())
        {
            BsonDocument doc = expr.asDocument();
            String op = doc.isEmpty() ? "" : doc.getFirstKey();
            BsonValue value = doc.get(op);

            if (!op.startsWith("$"))
            {
                return new MongoObjectExpr(expr);
            }

            switch (op)
            {
            case "$let":
                root = new MongoLetOp(op, value);
                break;
            case "$literal":
                root = new MongoLiteralOp(value);
                break;
            case "$ifNull":
                root = new MongoIfNullOp(op, value);
                break;
            case "$cond":
                root = new MongoCondOp(op, value);
                break;
            case "$switch":
                root = new MongoSwitchOp(op, value);
                break;
            case "$convert":
                root = new MongoConvertOp(op, 0, value);
                break;
            case "$isNumber":
                root = new MongoConvertOp(op, 1, value);
                break;
            case "$toBool":
                root = new MongoConvertOp(op, 2, value);
                break;
            case "$toDate":
                root = new MongoConvertOp(op, 3, value);
                break;
            case "$toDecimal":
                root = new MongoConvertOp(op, 4, value);
                break;
            case "$toInt":
                root = new MongoConvertOp(op, 6, value);
                break;
            case "$toDouble":
                root = new MongoConvertOp(op, 5, value);
                break;
            case "$toLong":
                root = new MongoConvertOp(op, 7, value);
                break;
            case "$toObjectId":
                root = new MongoConvertOp(op, 8, value);
                break;
            case "$toString":
                root = new MongoConvertOp(op, 9, value);
                break;
            case "$type":
                root = new MongoConvertOp(op, 10, value);
                break;
            // aggregation operator
            case "$avg":
                root = new MongoAccumulateOp(op, 0, value);
                break;
            case "$max":
                root = new MongoAccumulateOp(op, 1, value);
                break;
            case "$min":
                root = new MongoAccumulateOp(op, 2, value);
                break;
            case "$stdDevPop":
                root = new MongoAccumulateOp(op, 3, value);
                break;
            case "$stdDevSamp":
                root = new MongoAccumulateOp(op, 4, value);
                break;
            case "$sum":
                root = new MongoAccumulateOp(op, 5, value);
                break;
            case "$regexFind":
                root = new MongoRegexOp(op, 0, value);
                break;
            case "$regexFindAll":
                root = new MongoRegexOp(op, 1, value);
                break;
            case "$regexMatch":
                root = new MongoRegexOp(op, 2, value);
                break;
            case "$replaceOne":
                root = new MongoStringOp(op, 13, value);
                break;
            case "$replaceAll":
                root = new MongoStringOp(op, 14, value);
                break;
            case "$trim":
                root = new MongoTrimStrOp(op, 0, value);
                break;
            case "$ltrim":
                root = new MongoTrimStrOp(op, 1, value);
                break;
            case "$rtrim":
                root = new MongoTrimStrOp(op, 2, value);
                break;
            case "$concat":
                root = new MongoStringOp(op, 0, value);
                break;
            case "$split":
                root = new MongoStringOp(op, 4, value);
                break;
            case "$strLenBytes":
                root = new MongoStringOp(op, 5, value);
                break;
            case "$strLenCP":
                root = new MongoStringOp(op, 6, value);
                break;
            case "$substrBytes":
                root = new MongoStringOp(op, 9, value);
                break;
            case "$substrCP":
                root = new MongoStringOp(op, 10, value);
                break;
            case "$toLower":
                root = new MongoStringOp(op, 11, value);
                break;
            case "$toUpper":
                root = new MongoStringOp(op, 12, value);
                break;
            case "$substr":
                root = new MongoStringOp(op, 8, value);
                break;
            case "$strcasecmp":
                root = new MongoStringOp(op, 7, value);
                break;
            case "$indexOfBytes":
                root = new MongoStringOp(op, 2, value);
                break;
            case "$indexOfCP":
                root = new MongoStringOp(op, 3, value);
                break;

            // array operators
            case "$filter":
                root = new MongoArrayOp(op, 0, value);
                break;
            case "$map":
                root = new MongoArrayOp(op, 4, value);
                break;
            case "$reduce":
                root = new MongoArrayOp(op, 7, value);
                break;
            case "$slice":
                root = new MongoArrayOp(op, 10, value);
                break;
            case "$size":
                root = new MongoArrayOp(op, 9, value);
                break;
            case "$isArray":
                root = new MongoArrayOp(op, 3, value);
                break;
            case "$range":
                root = new MongoArrayOp(op, 6, value);
                break;
            case "$in":
                root = new MongoArrayOp(op, 1, value);
                break;
            case "$indexOfArray":
                root = new MongoArrayOp(op, 2, value);
                break;
            case "$reverseArray":
                root = new MongoArrayOp(op, 8, value);
                break;
            case "$arrayToObject":
                root = new MongoArrayOp(op, 5, value);
                break;
            case "$arrayElemAt":
                root = new MongoArrayOp(op, 12, value);
                break;
            case "$concatArrays":
                root = new MongoArrayOp(op, 13, value);
                break;
            case "$zip":
                root = new MongoArrayOp(op, 11, value);
                break;
            case "$last":
                root = new MongoArrayOp(op, 15, value);
                break;
            case "$first":
                root = new MongoArrayOp(op, 14, value);
                break;
                // cmp op
            case "$cmp":
                root = new MongoCompOp(op, 0, value);
                break;
            case "$eq":
                root = new MongoCompOp(op, 1, value);
                break;
            case "$lt":
                root = new MongoCompOp(op, 4, value);
                break;
            case "$lte":
                root = new MongoCompOp(op, 5, value);
                break;
            case "$gt":
                root = new MongoCompOp(op, 2, value);
                break;
            case "$gte":
                root = new MongoCompOp(op, 3, value);
                break;
            case "$ne":
                root = new MongoCompOp(op, 6, value);
                break;
            // set op
            case "$allElementsTrue":
                root = new MongoSetOp(op, 0, value);
                break;
            case "$anyElementTrue":
                root = new MongoSetOp(op, 1, value);
                break;
            case "$setDifference":
                root = new MongoSetOp(op, 2, value);
                break;
            case "$setEquals":
                root = new MongoSetOp(op, 3, value);
                break;
            case "$setIntersection":
                root = new MongoSetOp(op, 4, value);
                break;
            case "$setIsSubset":
                root = new MongoSetOp(op, 5, value);
                break;
            case "$setUnion":
                root = new MongoSetOp(op, 6, value);
                break;

                // boolean
            case "$and":
                root = new MongoBooleanOp(op, 0, value);
                break;
            case "$or":
                root = new MongoBooleanOp(op, 1, value);
                break;
            case "$not":
                root = new MongoBooleanOp(op, 2, value);
                break;
            case "$dateAdd":
                root = new MongoDateArithOp(op, 0, value);
                break;
            case "$dateSubtract":
                root = new MongoDateArithOp(op, 2, value);
                break;
            case "$dateDiff":
                root = new MongoDateArithOp(op, 1, value);
                break;
            case "$dateToParts":
                root = new MongoDatePartsOp(op, 13, value);
                break;
            case "$dateFromParts":
                root = new MongoDatePartsOp(op, 16, value);
                break;
            case "$dateToString":
                root = new MongoDatePartsOp(op, 14, value);
                break;
            case "$dateFromString":
                root = new MongoDatePartsOp(op, 15, value);
                break;
            case "$dayOfWeek":
                root = new MongoDatePartsOp(op, 0, value);
                break;
            case "$dayOfMonth":
                root = new MongoDatePartsOp(op, 1, value);
                break;
            case "$dayOfYear":
                root = new MongoDatePartsOp(op, 2, value);
                break;
            case "$hour":
                root = new MongoDatePartsOp(op, 3, value);
                break;
            case "$isoDayOfWeek":
                root = new MongoDatePartsOp(op, 4, value);
                break;
            case "$isoWeek":
                root = new MongoDatePartsOp(op, 5, value);
                break;
            case "$isoWeekYear":
                root = new MongoDatePartsOp(op, 6, value);
                break;
            case "$millisecond":
                root = new MongoDatePartsOp(op, 7, value);
                break;
            case "$minute":
                root = new MongoDatePartsOp(op, 8, value);
                break;
            case "$month":
                root = new MongoDatePartsOp(op, 9, value);
                break;
            case "$second":
                root = new MongoDatePartsOp(op, 10, value);
                break;
            case "$week":
                root = new MongoDatePartsOp(op, 11, value);
                break;
            case "$year":
                root = new MongoDatePartsOp(op, 12, value);
                break;
                // meta op
            case "$setField":
                root = new MongoSetFieldOp(op, value, false);
                break;
            case "$unsetField":
                root = new MongoSetFieldOp(op, value, true);
                break;
            case "$mergeObjects":
                root = new MongoMergeObjectOp(op, value);
                break;
            case "$objectToArray":
                root = new MongoObjectToArrayOp(op, value);
                break;

                // math operator
            case "$ln":
                root = new MongoNumeric1Op(op, MongoNumeric1Op.LN, value);
                break;
            case "$log10":
                root = new MongoNumeric1Op(op, MongoNumeric1Op.LOG10, value);
                break;
            case "$sqrt":
                root = new MongoNumeric1Op(op, MongoNumeric1Op.SQRT, value);
                break;
            case "$floor":
                root = new MongoNumeric1Op(op, MongoNumeric1Op.FLOOR, value);
                break;
            case "$abs":
                root = new MongoNumeric1Op(op, MongoNumeric1Op.ABS, value);
                break;
            case "$exp":
                root = new MongoNumeric1Op(op, MongoNumeric1Op.EXP, value);
                break;
            case "$ceil":
                root = new MongoNumeric1Op(op, MongoNumeric1Op.CEIL, value);
                break;
            case "$trunc":
                root = new MongoNumeric1Op(op, MongoNumeric1Op.TRUNC, value);
                break;
                // multiple input
            case "$add":
                root = new MongoNumericOp(op, 0, value);
                break;
            case "$subtract":
                root = new MongoNumericOp(op, 6, value);
                break;
            case "$multiply":
                root = new MongoNumericOp(op, 3, value);
                break;
            case "$divide":
                root = new MongoNumericOp(op, 1, value);
                break;
            case "$mod":
                root = new MongoNumericOp(op, 2, value);
                break;
            case "$pow":
                root = new MongoNumericOp(op, 4, value);
                break;
            case "$round":
                root = new MongoNumericOp(op, 5, value);
                break;
            case "$sortArray":
                root = new MongoSortArrayOp(op, value);
                break;
            default:
                throw new MongoSodaException("Unkown aggregate expression " + op);
            }
        }
        else if (expr.isArray())
        {
            root = new MongoArrayExpr(expr);
        }
        else if (expr.isString())
        {
            String s = expr.asString().getValue();
            switch (s)
            {
                case "$$NOW":
                    root = new MongoVariable(s);
                    break;
                case "$$DESCEND":
                case "$$KEEP":
                case "$$PRUNE":
                case "$$REMOVE":
                    root = new MongoVariable(s);
                    break;
                default:
                    if (s.startsWith("$"))
                    {
                        root = new MongoPathExpr(expr);
                    }
                    else
                    {
                        root = new MongoLiteralOp(expr);
                    }
                    break;
                }
        }
        else
        {
            root = new MongoLiteralOp(expr);
        }
        return root;
    }

    public static class RedactVar extends BsonString
    {
        private RedactVar(String value)
        {
            super(value);
        }

        @Override
        public boolean isString()
        {
            return false;
        }

        public static RedactVar PRUNE = new RedactVar("$$PRUNE");
        public static RedactVar KEEP = new RedactVar("$$KEEP");
        public static RedactVar DESCEND = new RedactVar("$$DESCEND");
    }
}
