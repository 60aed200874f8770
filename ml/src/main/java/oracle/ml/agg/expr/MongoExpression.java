/*
 * Turns a parsed BSON aggregation expression into a tree of MongoExpression nodes, and defines
 * what every node offers. createExpression looks at the value's shape. A document whose first key
 * starts with "$" is dispatched on that key to an operator class, while other documents, arrays,
 * "$"-prefixed strings and remaining values become object, array, path, variable or literal nodes.
 * The operator constructors in this package call createExpression on their operands, so parsing
 * recurses and yields a tree whose leaves are paths, variables and literals. At run time evaluate
 * is called on the root with a MongoExprContext holding the current document and variable
 * bindings, and each node evaluates its children through that same context. toBoolean gives
 * subclasses one shared rule for reading any value as true or false.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoAccumulator;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonUndefined;
import org.bson.BsonValue;

/**
 * Base of every expression node. The constructor is package-private, so only classes in this
 * package can extend it, and the subclasses here set opName, and opType where they have variants,
 * in their own constructors before any evaluation.
 */
public abstract class MongoExpression
{
    /**
     * Return-type code -1, distinct from the 0 that every getReturnType in these files returns.
     */
    static final int ANY_TYPE = -1;

    /**
     * Shared BSON null that operators return when their input is missing or null, as
     * MongoNumeric1Op does; unlike the two constants below it is public.
     */
    public static final BsonValue BSON_NULL = new BsonNull();
    /**
     * Shared undefined value; toBoolean reads the UNDEFINED type as false.
     */
    static final BsonValue BSON_UNDEFINED = new BsonUndefined();
    /**
     * A single shared BsonDouble holding NaN, available to subclasses in this package.
     */
    static final BsonValue BSON_NaN = new BsonDouble(Double.NaN);

    /**
     * Variant selector within an operator class, such as MongoNumeric1Op.ABS. createExpression
     * passes the constant matching the operator name and the subclass switches on it; classes with
     * no variants leave it at 0.
     */
    protected int opType;
    /**
     * Operator key as written in the expression, for example "$ifNull", or "literal" for
     * MongoLiteralOp; getOp returns it.
     */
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

    /**
     * Returns whatever the subclass constructor stored, and stays null for a subclass that never
     * assigns opName.
     */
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
        // Selection defaults to plain evaluation; a subclass that must behave differently when
        // picking data out of the document overrides this method.
        return evaluate(ctx);
    }

    /**
     * Truthiness rule for operands that must be read as a boolean. Booleans pass through; Java
     * null, BSON null and undefined are false; a number is false only when its double value equals
     * 0; every other value, including an empty string, array or document, is true. Example: Int64
     * 0 gives FALSE, while Double NaN gives TRUE because NaN == 0 is false.
     */
    protected BsonBoolean toBoolean(BsonValue val)
    {
        // The null test guards the isBoolean call against a NullPointerException; the null case
        // itself is handled by the next check.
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

        // For the numeric types isNumber accepts, 0, 0L, 0.0 and -0.0 all compare equal to 0 and
        // give FALSE.
        if (val.isNumber())
        {
            return (val.asNumber().doubleValue() == 0) ? BsonBoolean.FALSE : BsonBoolean.TRUE;
        }

        // Any value not matched above, such as a string, array, document or date, counts as true
        // whatever its content.
        return BsonBoolean.TRUE;
    }

    /**
     * Parses one expression value into a node, recursing through the operand constructors. Only
     * the first key of a document is examined to pick the operator, and the operator class
     * receives that key's value and checks its shape itself. Throws MongoSodaException for an
     * unknown "$" key.
     */
    public static MongoExpression createExpression(BsonValue expr) throws MongoSodaException
    {
        MongoExpression root;

        // A Java null maps to a null node rather than an exception, so a caller must check the
        // result before calling evaluate on it.
        if (expr == null)
        {
            return null;
        }
        if (expr.isDocument())
        {
            BsonDocument doc = expr.asDocument();
            // An empty document yields op "" and falls through to the object case below; the null
            // that doc.get then returns is never used.
            String op = doc.isEmpty() ? "" : doc.getFirstKey();
            BsonValue value = doc.get(op);

            // A first key without "$", as in {a: "$x"}, makes an object expression.
            // MongoObjectExpr receives the whole document, not just the first value.
            if (!op.startsWith("$"))
            {
                return new MongoObjectExpr(expr);
            }

            // Operator names are matched exactly and case-sensitively. Several names share one
            // class and differ only in the variant constant passed in; for example "$toInt" and
            // "$toString" both build MongoConvertOp.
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
                root = new MongoConvertOp(op, MongoConvertOp.CONVERT, value);
                break;
            case "$isNumber":
                root = new MongoConvertOp(op, MongoConvertOp.IS_NUMBER, value);
                break;
            case "$toBool":
                root = new MongoConvertOp(op, MongoConvertOp.TO_BOOL, value);
                break;
            case "$toDate":
                root = new MongoConvertOp(op, MongoConvertOp.TO_DATE, value);
                break;
            case "$toDecimal":
                root = new MongoConvertOp(op, MongoConvertOp.TO_DECIMAL, value);
                break;
            case "$toInt":
                root = new MongoConvertOp(op, MongoConvertOp.TO_INT, value);
                break;
            case "$toDouble":
                root = new MongoConvertOp(op, MongoConvertOp.TO_DOUBLE, value);
                break;
            case "$toLong":
                root = new MongoConvertOp(op, MongoConvertOp.TO_LONG, value);
                break;
            case "$toObjectId":
                root = new MongoConvertOp(op, MongoConvertOp.TO_OID, value);
                break;
            case "$toString":
                root = new MongoConvertOp(op, MongoConvertOp.TO_STRING, value);
                break;
            case "$type":
                root = new MongoConvertOp(op, MongoConvertOp.TYPE, value);
                break;
            // aggregation operator
            case "$avg":
                // Accumulator names used inside an expression become MongoAccumulateOp nodes
                // carrying the MongoAccumulator kind; for example "$sum" maps to SUM_VAL.
                root = new MongoAccumulateOp(op, MongoAccumulator.AVG_VAL, value);
                break;
            case "$max":
                root = new MongoAccumulateOp(op, MongoAccumulator.MAX_VAL, value);
                break;
            case "$min":
                root = new MongoAccumulateOp(op, MongoAccumulator.MIN_VAL, value);
                break;
            case "$stdDevPop":
                root = new MongoAccumulateOp(op, MongoAccumulator.STDDEV_POP, value);
                break;
            case "$stdDevSamp":
                root = new MongoAccumulateOp(op, MongoAccumulator.STDDEV_SAMP, value);
                break;
            case "$sum":
                root = new MongoAccumulateOp(op, MongoAccumulator.SUM_VAL, value);
                break;
            case "$regexFind":
                root = new MongoRegexOp(op, MongoRegexOp.REGEX_FIND, value);
                break;
            case "$regexFindAll":
                root = new MongoRegexOp(op, MongoRegexOp.REGEX_FINDALL, value);
                break;
            case "$regexMatch":
                root = new MongoRegexOp(op, MongoRegexOp.REGEX_MATCH, value);
                break;
            case "$replaceOne":
                root = new MongoStringOp(op, MongoStringOp.REPLACE_ONE, value);
                break;
            case "$replaceAll":
                root = new MongoStringOp(op, MongoStringOp.REPLACE_ALL, value);
                break;
            case "$trim":
                root = new MongoTrimStrOp(op, MongoTrimStrOp.TRIM, value);
                break;
            case "$ltrim":
                root = new MongoTrimStrOp(op, MongoTrimStrOp.LTRIM, value);
                break;
            case "$rtrim":
                root = new MongoTrimStrOp(op, MongoTrimStrOp.RTRIM, value);
                break;
            case "$concat":
                root = new MongoStringOp(op, MongoStringOp.CONCAT, value);
                break;
            case "$split":
                root = new MongoStringOp(op, MongoStringOp.SPLIT, value);
                break;
            case "$strLenBytes":
                root = new MongoStringOp(op, MongoStringOp.LEN_BYTES, value);
                break;
            case "$strLenCP":
                root = new MongoStringOp(op, MongoStringOp.LEN_CP, value);
                break;
            case "$substrBytes":
                root = new MongoStringOp(op, MongoStringOp.SUBSTR_BYTES, value);
                break;
            case "$substrCP":
                root = new MongoStringOp(op, MongoStringOp.SUBSTR_CP, value);
                break;
            case "$toLower":
                root = new MongoStringOp(op, MongoStringOp.TO_LOWER, value);
                break;
            case "$toUpper":
                root = new MongoStringOp(op, MongoStringOp.TO_UPPER, value);
                break;
            case "$substr":
                root = new MongoStringOp(op, MongoStringOp.SUBSTR, value);
                break;
            case "$strcasecmp":
                root = new MongoStringOp(op, MongoStringOp.CASE_COMP, value);
                break;
            case "$indexOfBytes":
                root = new MongoStringOp(op, MongoStringOp.BYTES_IDX, value);
                break;
            case "$indexOfCP":
                root = new MongoStringOp(op, MongoStringOp.CP_IDX, value);
                break;

            // array operators
            case "$filter":
                root = new MongoArrayOp(op, MongoArrayOp.FILTER, value);
                break;
            case "$map":
                root = new MongoArrayOp(op, MongoArrayOp.MAP, value);
                break;
            case "$reduce":
                root = new MongoArrayOp(op, MongoArrayOp.REDUCE, value);
                break;
            case "$slice":
                root = new MongoArrayOp(op, MongoArrayOp.SLICE, value);
                break;
            case "$size":
                root = new MongoArrayOp(op, MongoArrayOp.SIZE, value);
                break;
            case "$isArray":
                root = new MongoArrayOp(op, MongoArrayOp.IS_ARRAY, value);
                break;
            case "$range":
                root = new MongoArrayOp(op, MongoArrayOp.RANGE, value);
                break;
            case "$in":
                root = new MongoArrayOp(op, MongoArrayOp.IN, value);
                break;
            case "$indexOfArray":
                root = new MongoArrayOp(op, MongoArrayOp.IDX_ARRAY, value);
                break;
            case "$reverseArray":
                root = new MongoArrayOp(op, MongoArrayOp.REV_ARRAY, value);
                break;
            case "$arrayToObject":
                root = new MongoArrayOp(op, MongoArrayOp.ARR_TO_OBJ, value);
                break;
            case "$arrayElemAt":
                root = new MongoArrayOp(op, MongoArrayOp.ELEM_AT, value);
                break;
            case "$concatArrays":
                root = new MongoArrayOp(op, MongoArrayOp.CONCAT, value);
                break;
            case "$zip":
                root = new MongoArrayOp(op, MongoArrayOp.ZIP, value);
                break;
            case "$last":
                root = new MongoArrayOp(op, MongoArrayOp.LAST, value);
                break;
            case "$first":
                root = new MongoArrayOp(op, MongoArrayOp.FIRST, value);
                break;
                // cmp op
            case "$cmp":
                root = new MongoCompOp(op, MongoCompOp.OP_COMP, value);
                break;
            case "$eq":
                root = new MongoCompOp(op, MongoCompOp.OP_EQ, value);
                break;
            case "$lt":
                root = new MongoCompOp(op, MongoCompOp.OP_LT, value);
                break;
            case "$lte":
                root = new MongoCompOp(op, MongoCompOp.OP_LTE, value);
                break;
            case "$gt":
                root = new MongoCompOp(op, MongoCompOp.OP_GT, value);
                break;
            case "$gte":
                root = new MongoCompOp(op, MongoCompOp.OP_GTE, value);
                break;
            case "$ne":
                root = new MongoCompOp(op, MongoCompOp.OP_NE, value);
                break;
            // set op
            case "$allElementsTrue":
                root = new MongoSetOp(op, MongoSetOp.ALLTRUE, value);
                break;
            case "$anyElementTrue":
                root = new MongoSetOp(op, MongoSetOp.ANYTRUE, value);
                break;
            case "$setDifference":
                root = new MongoSetOp(op, MongoSetOp.DIFFERENCE, value);
                break;
            case "$setEquals":
                root = new MongoSetOp(op, MongoSetOp.EQUALS, value);
                break;
            case "$setIntersection":
                root = new MongoSetOp(op, MongoSetOp.INTERSECT, value);
                break;
            case "$setIsSubset":
                root = new MongoSetOp(op, MongoSetOp.SUBSET, value);
                break;
            case "$setUnion":
                root = new MongoSetOp(op, MongoSetOp.UNION, value);
                break;

                // boolean
            case "$and":
                root = new MongoBooleanOp(op, MongoBooleanOp.OP_AND, value);
                break;
            case "$or":
                root = new MongoBooleanOp(op, MongoBooleanOp.OP_OR, value);
                break;
            case "$not":
                root = new MongoBooleanOp(op, MongoBooleanOp.OP_NOT, value);
                break;
            case "$dateAdd":
                root = new MongoDateArithOp(op, MongoDateArithOp.DATEADD, value);
                break;
            case "$dateSubtract":
                root = new MongoDateArithOp(op, MongoDateArithOp.DATESUBSTRACT, value);
                break;
            case "$dateDiff":
                root = new MongoDateArithOp(op, MongoDateArithOp.DATEDIFF, value);
                break;
            case "$dateToParts":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.DATETOPARTS, value);
                break;
            case "$dateFromParts":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.DATEFROMPARTS, value);
                break;
            case "$dateToString":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.DATETOSTRING, value);
                break;
            case "$dateFromString":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.DATEFROMSTRING, value);
                break;
            case "$dayOfWeek":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.DAYOFWEEK, value);
                break;
            case "$dayOfMonth":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.DAYOFMONTH, value);
                break;
            case "$dayOfYear":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.DAYOFYEAR, value);
                break;
            case "$hour":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.HOUR, value);
                break;
            case "$isoDayOfWeek":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.ISODAYOFWEEK, value);
                break;
            case "$isoWeek":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.ISOWEEK, value);
                break;
            case "$isoWeekYear":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.ISOWEEKYEAR, value);
                break;
            case "$millisecond":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.MILLISECOND, value);
                break;
            case "$minute":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.MINUTE, value);
                break;
            case "$month":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.MONTH, value);
                break;
            case "$second":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.SECOND, value);
                break;
            case "$week":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.WEEK, value);
                break;
            case "$year":
                root = new MongoDatePartsOp(op, MongoDatePartsOp.YEAR, value);
                break;
                // meta op
            case "$setField":
                // $setField and $unsetField share MongoSetFieldOp, and the boolean argument is
                // true only for $unsetField.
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
                // Two-or-more-input arithmetic, including $round, is built as MongoNumericOp
                // rather than with the single-input operators of MongoNumeric1Op.
                root = new MongoNumericOp(op, MongoNumericOp.ADD, value);
                break;
            case "$subtract":
                root = new MongoNumericOp(op, MongoNumericOp.SUBTRT, value);
                break;
            case "$multiply":
                root = new MongoNumericOp(op, MongoNumericOp.MULT, value);
                break;
            case "$divide":
                root = new MongoNumericOp(op, MongoNumericOp.DIVIDE, value);
                break;
            case "$mod":
                root = new MongoNumericOp(op, MongoNumericOp.MOD, value);
                break;
            case "$pow":
                root = new MongoNumericOp(op, MongoNumericOp.POW, value);
                break;
            case "$round":
                root = new MongoNumericOp(op, MongoNumericOp.ROUND, value);
                break;
            case "$sortArray":
                root = new MongoSortArrayOp(op, value);
                break;
            default:
                // Any other "$"-prefixed first key is rejected here, so a misspelled operator
                // fails when the expression is parsed, not when it is evaluated.
                throw new MongoSodaException("Unkown aggregate expression " + op);
            }
        }
        else if (expr.isArray())
        {
            // An array value becomes a MongoArrayExpr built from the whole array.
            root = new MongoArrayExpr(expr);
        }
        else if (expr.isString())
        {
            // Strings are sorted three ways: the listed system variables, other strings starting
            // with "$" as paths, and anything else as a plain string literal.
            String s = expr.asString().getValue();
            switch (s)
            {
                // $$NOW and the four redact names are the only "$$" names matched here. Any other
                // "$$name", such as a variable bound by $let, starts with "$" and so reaches
                // MongoPathExpr.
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
                    // Example: "$price" becomes a MongoPathExpr, while "price" becomes a literal
                    // that evaluates to the string itself.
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
            // Numbers, booleans, dates, BSON null and other scalars evaluate to themselves.
            root = new MongoLiteralOp(expr);
        }
        return root;
    }

    /**
     * String marker for redact decisions. The private constructor means new markers can only be
     * created inside MongoExpression.
     */
    public static class RedactVar extends BsonString
    {
        private RedactVar(String value)
        {
            super(value);
        }

        /**
         * Returning false makes a marker fail every isString check. A RedactVar passed to
         * createExpression therefore reaches the literal branch instead of the path branch, even
         * though its text begins with "$".
         */
        @Override
        public boolean isString()
        {
            return false;
        }

        /**
         * Three shared marker instances holding "$$PRUNE", "$$KEEP" and "$$DESCEND".
         */
        public static RedactVar PRUNE = new RedactVar("$$PRUNE");
        public static RedactVar KEEP = new RedactVar("$$KEEP");
        public static RedactVar DESCEND = new RedactVar("$$DESCEND");
    }
}
