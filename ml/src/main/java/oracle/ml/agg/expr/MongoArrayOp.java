/*
 * Implements the array operators of aggregation expressions, selected by the type code passed to
 * the constructor. The constructor compiles the operand into an array of sub-expressions, puts the
 * array input at index 0, and checks the operand's shape for each operator. evaluate computes that
 * input first and handles the null and non-array cases once, then branches to the operator.
 * Filter, map and reduce bind the current element in the shared context and put back the previous
 * binding when they finish.
 */
package oracle.ml.agg.expr;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonValue;

class MongoArrayOp extends MongoExpression {
    // types
    static final int FILTER = 0;
    static final int IN = 1;
    static final int IDX_ARRAY = 2;
    static final int IS_ARRAY = 3;
    static final int MAP = 4;
    static final int ARR_TO_OBJ = 5;
    static final int RANGE = 6;
    static final int REDUCE = 7;
    static final int REV_ARRAY = 8;
    static final int SIZE = 9;
    static final int SLICE = 10;
    static final int ZIP = 11;
    static final int ELEM_AT = 12;
    static final int CONCAT = 13;
    static final int FIRST = 14;
    static final int LAST = 15;

    /**
     * Compiled operands. Index 0 gives the array input, except for range, where it gives the start
     * number, and zip, where each entry is one input array.
     */
    private MongoExpression[] exprs;
    /**
     * Variable name under which filter and map expose the current element; the as field overrides
     * it.
     */
    private String name = "this";
    private boolean longest = false; // is zip-longest
    /**
     * Expression for the defaults field of zip, accepted only together with useLongestLength.
     */
    private MongoExpression defaultArr; // default array for $zip

    MongoArrayOp(String op, int stype, BsonValue value)
            throws MongoSodaException {
        opType = stype;
        opName = op;
        BsonArray array = null;
        BsonDocument doc = null;
        int size = 0;
        // Single-operand operators take the whole value as their input expression and need no
        // further checks, hence the early return.
        switch (opType) {
            case IS_ARRAY:
            case ARR_TO_OBJ:
            case REV_ARRAY:
            case SIZE:
            case FIRST:
            case LAST:
                exprs = new MongoExpression[1];
                exprs[0] = createExpression(value);
                return;
            default:
                // Array operands compile by position. Document operands only size the array here
                // and are filled by key below, except zip, whose size comes from its inputs list.
                if (value.isArray()) {
                    array = value.asArray();
                    size = array.size();
                    exprs = new MongoExpression[size];
                    for (int i = 0; i < size; i++) {
                        exprs[i] = createExpression(array.get(i));
                    }
                } else if (value.isDocument()) {
                    doc = value.asDocument();
                    size = doc.size();
                    if (opType != ZIP) {
                        exprs = new MongoExpression[size];
                    }
                }
                break;
        }
        switch (opType) {
            case FILTER:
                // Accepts input and cond with an optional as, so the document must have two or
                // three keys.
                if (doc != null && (size == 2 || size == 3)) {
                    exprs[0] = createExpression(doc.get("input"));
                    exprs[1] = createExpression(doc.get("cond"));
                    if (doc.containsKey("as")) {
                        name = doc.get("as").asString().getValue();
                    }
                } else {
                    throw new MongoSodaException("Invalid expression $filter");
                }
                break;
            case IN:
                // The operands are swapped so the array, which is given second, lands at index 0
                // where evaluate expects the input; e.g. [2, [1,2]] stores [1,2] first and 2
                // second.
                if (array == null || size != 2) {
                    throw new MongoSodaException("Invalid expression $in");
                }
                exprs[0] = createExpression(array.get(1));
                exprs[1] = createExpression(array.get(0));
                break;
            case IDX_ARRAY:
                // Only the count is checked here; the positional compile already holds the input,
                // the search value and the optional start and end.
                if (array == null || size < 2 || size > 4) {
                    throw new MongoSodaException("Invalid expression $indexInArray");
                }
                break;
            case MAP:
                if (doc == null || size < 2 || size > 3) {
                    throw new MongoSodaException("Invalid expression $map");
                }
                exprs[0] = createExpression(doc.get("input"));
                exprs[1] = createExpression(doc.get("in"));
                if (doc.containsKey("as")) {
                    name = doc.get("as").asString().getValue();
                }
                break;
            case RANGE:
                // Reuses the positional compile for start and end, then fills the optional step
                // slot.
                if (array == null || size < 2 || size > 4) {
                    throw new MongoSodaException("Invalid expression $indexInArray");
                }
                exprs[0] = createExpression(array.get(0));
                exprs[1] = createExpression(array.get(1));
                if (size == 3) {
                    exprs[2] = createExpression(array.get(2));
                }
                break;
            case REDUCE:
                // Requires exactly input, initialValue and in.
                if (doc == null || size != 3) {
                    throw new MongoSodaException("Invalid expression $reduce");
                }
                doc = value.asDocument();
                exprs[0] = createExpression(doc.get("input"));
                exprs[1] = createExpression(doc.get("initialValue"));
                exprs[2] = createExpression(doc.get("in"));
                break;
            // The positional compile already gives the input, an optional position and the count.
            case SLICE:
                break;
            case ZIP:
                // The document may hold inputs, useLongestLength and defaults, so it must have one
                // to three keys.
                if (doc == null || size > 3 || size < 1) {
                    throw new MongoSodaException("Invalid expression $zip");
                }
                doc = value.asDocument();
                value = doc.get("inputs");
                if (!value.isArray()) {
                    throw new MongoSodaException("Invalid expression $zip");
                }
                array = value.asArray();
                size = array.size();
                // Replaces the array sized earlier so that each listed input becomes its own
                // expression.
                exprs = new MongoExpression[size];
                for (int i = 0; i < size; i++) {
                    exprs[i] = createExpression(array.get(i));
                }
                value = doc.get("useLongestLength");
                // A useLongestLength that is not a boolean is ignored, which keeps shortest-length
                // zipping.
                if (value != null && value.isBoolean()) {
                    longest = value.asBoolean().getValue();
                }
                defaultArr = MongoExpression.createExpression(doc.get("defaults"));
                break;
            case ELEM_AT:
                if (array == null || size != 2 ) {
                    throw new MongoSodaException("Invalid expression $arrayElemAt");
                }
                break;
            case CONCAT:
                if (array == null) {
                    throw new MongoSodaException("Invalid expression $cocatArray");
                }
                break;
            default:
                throw new MongoSodaException("operator not found");
        }
    }

    @Override
    public int getReturnType() {
        return 0;
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx)
            throws MongoSodaException {
        // The input is evaluated first and shared by the branches below.
        BsonValue value = exprs[0].evaluate(ctx);
        // Checked before the null test so a missing input yields false rather than null.
        if (opType == IS_ARRAY) {
            return BsonBoolean.valueOf(value != null && value.isArray());
        }
        if (value == null || value.isNull()) {
            return BSON_NULL;
        }
        BsonArray array = null;
        int size = 0;
        if (value.isArray()) {
            array = value.asArray();
            size = array.size();
        } else if (opType != RANGE) {
            throw new MongoSodaException("expect array value");
        }
        switch (opType) {
            case FILTER:
                // Saves any outer binding of the variable so that nesting with the same name gets
                // the outer value back afterwards.
                BsonValue saved = ctx.get(name);
                BsonArray newarr = new BsonArray();
                for (int i = 0; i < size; i++) {
                    ctx.set(name, array.get(i));
                    // Keeps an element when cond is truthy by toBoolean; e.g. a cond testing
                    // greater than 4 keeps [5,9] from [1,5,9].
                    if (toBoolean(exprs[1].evaluate(ctx)).getValue()) {
                        newarr.add(array.get(i));
                    }
                }
                ctx.set(name, saved);
                return newarr;
            case IN:
                BsonValue val = exprs[1].evaluate(ctx);
                // A missing search value is never found.
                if (val == null) {
                    return BsonBoolean.FALSE;
                }
                for (int i = 0; i < size; i++) {
                    // An element matches when compareTo returns zero, so equality follows the same
                    // ordering as the comparison operators.
                    if (BsonJsonUtils.compareTo(val, array.get(i)) == 0) {
                        return BsonBoolean.TRUE;
                    }
                }
                return BsonBoolean.FALSE;
            case IDX_ARRAY:
                int start = 0;
                // The search window defaults to the whole array. Given start and end, it is
                // clipped to the array length, e.g. start 1 and end 10 on three elements scans
                // indexes 1 and 2.
                int end = size;
                if (exprs.length > 2) {
                    val = exprs[2].evaluate(ctx);
                    if (val == null || !val.isInt32()) {
                        throw new MongoSodaException("expect array value");
                    }
                    start = val.asInt32().getValue();
                }
                if (exprs.length > 3) {
                    val = exprs[3].evaluate(ctx);
                    if (val == null || !val.isInt32()) {
                        throw new MongoSodaException("expect array value");
                    }
                    end = val.asInt32().getValue();
                }
                // An empty or out-of-range window returns -1 without evaluating the search value.
                if (start > end || start >= size) {
                    return new BsonInt32(-1);
                }
                val = exprs[1].evaluate(ctx);
                for (int i = start; i < end && i < size; i++) {
                    if (BsonJsonUtils.compareTo(val, array.get(i)) == 0) {
                        return new BsonInt32(i);
                    }
                }
                return new BsonInt32(-1);
            case MAP:
                saved = ctx.get(name);
                newarr = new BsonArray();
                for (int i = 0; i < size; i++) {
                    ctx.set(name, array.get(i));
                    newarr.add(exprs[1].evaluate(ctx));
                }
                ctx.set(name, saved);
                return newarr;
            case RANGE:
                val = value;
                if (!val.isInt32() && !val.isInt64()) {
                    throw new MongoSodaException("expect integer value");
                }
                // Both bounds may be 32- or 64-bit integers and are widened to long.
                long from = val.asNumber().longValue();
                val = exprs[1].evaluate(ctx);
                if (val == null || val.isNull()) {
                    return BSON_NULL;
                } else if (!val.isInt32() && !val.isInt64()) {
                    throw new MongoSodaException("expect integer value");
                }
                long to = val.asNumber().longValue();
                long step = 1;
                if (exprs.length == 3) {
                    val = exprs[2].evaluate(ctx);
                    if (val == null || val.isNull()) {
                        return BSON_NULL;
                    } else if (!val.isInt32() && !val.isInt64()) {
                        throw new MongoSodaException("expect integer value");
                    } else if (val.asNumber().longValue() == 0) {
                        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, val.asNumber().longValue(), opName);
                    }
                    step = val.asNumber().longValue();
                }
                array = new BsonArray();
                // The direction follows the sign of step and the end is exclusive, e.g. [0, 10, 3]
                // gives 0, 3, 6, 9 and [5, 0, -2] gives 5, 3, 1. A step pointing away from the end
                // gives an empty array.
                for (; step > 0 ? from < to : from > to; from += step) {
                    // Values that fit in 32 bits are stored as int32 and the rest as int64.
                    if (from <= Integer.MAX_VALUE && from >= Integer.MIN_VALUE) {
                        val = new BsonInt32((int)from);
                    } else {
                        val = new BsonInt64(from);
                    }
                    array.add(val);
                }
                return array;
            case REDUCE:
                // Saves the outer this and value bindings, because each step binds the element to
                // this and the running total to value.
                saved = ctx.get("this");
                BsonValue savedVal = ctx.get("value");
                val = exprs[1].evaluate(ctx);
                ctx.set("value", val);
                for (int i = 0; i < size; i++) {
                    ctx.set("this", array.get(i));
                    // Each step feeds the previous total back in; e.g. adding this and value from
                    // 0 over [1,2,3] gives 1, then 3, then 6.
                    ctx.set("value", exprs[2].evaluate(ctx));
                }
                // The value returned by this set call becomes the result, and the outer binding of
                // value is put back.
                BsonValue result = ctx.set("value", savedVal);
                ctx.set(name, saved);
                return result;
            case REV_ARRAY:
                newarr = new BsonArray();
                for (int i = size - 1; i >= 0; i--) {
                    newarr.add(array.get(i));
                }
                return newarr;
            case SIZE:
                return new BsonInt32(size);
            case ARR_TO_OBJ:
                BsonDocument obj = new BsonDocument();
                for (BsonValue e : array) {
                    if (e.isArray()) {
                        // Each entry is either a two-element [key, value] array or a document with
                        // k and v; a later entry with the same key replaces an earlier one.
                        obj.put(e.asArray().get(0).asString().getValue(), e.asArray().get(1));
                    } else {
                        obj.put(e.asDocument().getString("k").getValue(), e.asDocument().get("v"));
                    }
                }
                return obj;
            case SLICE:
                // The count is always the last operand, so with two operands the slice starts at
                // the front, or at the end when the count is negative.
                int len = exprs.length;
                val = exprs[len - 1].evaluate(ctx);
                if (val == null || !val.isInt32()) {
                    throw new MongoSodaException("expect array value");
                }
                int n = val.asInt32().getValue();
                start = 0;
                if (len == 3) {
                    val = exprs[1].evaluate(ctx);
                    if (val == null || !val.isInt32()) {
                        throw new MongoSodaException("expect array value");
                    }
                    start = val.asInt32().getValue();
                    if (start >= size) {
                        return new BsonArray();
                    }
                    if (start < 0) {
                        // A negative position counts back from the end and is clamped to zero,
                        // e.g. -2 on five elements gives 3.
                        start = -start > size ? 0 : (size + start);
                    }
                    if (n < 0) {
                        throw new MongoSodaException("expect array value");
                    }
                }
                if (n > 0) {
                    // A positive count is clipped to the array end, e.g. position 3 and count 4 on
                    // five elements gives indexes 3 and 4.
                    n = (start + n) > size ? size : (start + n);
                    return new BsonArray(array.subList(start, n));
                } else if (n < 0) {
                    n = -n;
                    // A negative count with no position takes the last elements, e.g. -2 on
                    // [1,2,3,4,5] gives [4,5].
                    n = (size - n) > 0 ? (size - n) : 0;
                    return new BsonArray(array.subList(n, size));
                } else {
                    return new BsonArray();
                }
            case ZIP:
                size = exprs.length;
                BsonArray[] valArr = new BsonArray[size];
                int min = 0;
                int max = 0;
                // Every input is evaluated again here, although exprs[0] was already checked
                // above. min and max track the shortest and longest input lengths, and the first
                // input seeds min.
                for (int i = 0; i < size; i++) {
                    val = exprs[i].evaluate(ctx);
                    if (val == null || val.isNull()) {
                        return BSON_NULL;
                    } else if (!val.isArray()) {
                        throw new MongoSodaException("expect array value for $zip");
                    }
                    valArr[i] = val.asArray();
                    len = valArr[i].size();
                    min = ((len < min) || (i == 0)) ? len : min;
                    max = (len > max) ? len : max;
                }
                BsonArray defaults = null;
                if (defaultArr != null) {
                    val = defaultArr.evaluate(ctx);
                    // Defaults are allowed only with useLongestLength and must supply one value
                    // per input.
                    if ((val != null && !val.isArray()) || !longest) {
                        throw new MongoSodaException("Invalid value for $zip");
                    } else if (val != null) {
                        defaults = val.asArray();
                        if (defaults.size() < size) {
                            throw new MongoSodaException("Invalid value for $zip");
                        }
                    }
                }
                BsonArray resultArr = new BsonArray();
                // Longest mode pads short inputs at each position, e.g. [[1,2],[3]] gives
                // [[1,3],[2,null]] without defaults. Shortest mode stops at min and gives [[1,3]].
                if (longest) {
                    for (int i = 0; i < max; i++) {
                        BsonArray row = new BsonArray();
                        for (int j = 0; j < size; j++) {
                            if (valArr[j].size() > i) {
                                row.add(valArr[j].get(i));
                            } else {
                                row.add(defaults != null ? defaults.get(j) : BSON_NULL);
                            }
                        }
                        resultArr.add(row);
                    }
                } else {
                    for (int i = 0; i < min; i++) {
                        BsonArray row = new BsonArray();
                        for (int j = 0; j < size; j++) {
                            row.add(valArr[j].get(i));
                        }
                        resultArr.add(row);
                    }
                }

                return resultArr;
            case ELEM_AT:
                val = exprs[1].evaluate(ctx);
                if (val == null || !val.isInt32()) {
                    throw new MongoSodaException("expect integer value");
                }
                int idx = val.asInt32().getValue();
                // Negative indexes count from the end, e.g. -1 on three elements reads index 2; an
                // index out of range gives no value.
                if ((idx >= size) || (idx < -size)) {
                    return null; // no value
                }
                return array.get(idx < 0 ? size + idx : idx);
            case CONCAT:
                len = exprs.length;
                array = new BsonArray(array); // a copy: the input array stays as it is
                // Further operands are appended in order, and any null operand makes the whole
                // result null.
                for (int i = 1; i < len; i++) {
                    val = exprs[i].evaluate(ctx);
                    if (val == null || val.isNull()) {
                        return BSON_NULL;
                    } else if (!val.isArray()) {
                        throw new MongoSodaException("expect array value");
                    }
                    array.addAll(val.asArray());
                }
                return array;
            case FIRST:
                // An empty array yields no value rather than BSON null; the last-element branch
                // below does the same.
                if (size == 0) {
                    return null;
                }
                return array.get(0);
            case LAST:
                if (size == 0) {
                    return null;
                }
                return array.get(size - 1);
            default:
                return null;
        }
    }
}
