/*
 * Applies an accumulator to values found within a single document, so one expression yields one
 * aggregate. The constructor turns the operand into one sub-expression, or into one per array
 * element. evaluate gathers the resulting values and feeds each one to the accumulator chosen by
 * the type code. It then reads the result and resets the accumulator.
 */
package oracle.ml.agg.expr;

import java.util.Collections;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoAccumulator;

import org.bson.BsonArray;
import org.bson.BsonValue;

class MongoAccumulateOp extends MongoExpression {
    private MongoExpression expr = null;
    private MongoExpression[] exprs = null;
    /**
     * Shared across calls to evaluate, which resets it after reading each result so the next call
     * starts empty.
     */
    private MongoAccumulator accumulator;

    MongoAccumulateOp(String op, int stype, BsonValue value)
            throws MongoSodaException {
        opType = stype;
        opName = op;
        accumulator = MongoAccumulator.getAccumulator(stype);
        if (value.isArray()) {
            BsonArray array = value.asArray();
            int size = array.size();
            // An empty operand list is rejected because it would leave nothing to accumulate.
            if (size == 0) {
                throw new MongoSodaException("Invalid value for accumulator");
            }
            exprs = new MongoExpression[size];
            for (int i = 0; i < size; i++) {
                exprs[i] = MongoExpression.createExpression(array.get(i));
            }
        } else {
            expr = MongoExpression.createExpression(value);
        }
    }

    @Override
    int getReturnType() {
        return 0;
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx)
            throws MongoSodaException {
        BsonValue val;
        BsonValue valArray[] = null;
        if (exprs != null) {
            int size = exprs.length;
            valArray = new BsonValue[size];
            for (int i = 0; i < size; i++) {
                valArray[i] = exprs[i].evaluate(ctx);
            }
        } else {
            val = expr.evaluate(ctx);
            // A missing operand gives zero for the sum accumulator and null for every other type
            // code.
            if (val == null) {
                return (opType == MongoAccumulator.SUM_VAL) ? MongoAccumulator.BSON_ZERO : BSON_NULL;
            }
            // A scalar result is wrapped so it counts as one value, while an array result is
            // unfolded, e.g. [2,3] feeds 2 and then 3.
            if (!val.isArray()) {
                val = new BsonArray(Collections.singletonList(val)); // a single value
            }
            BsonArray array = val.asArray();
            int size = array.size();
            valArray = val.asArray().toArray(new BsonValue[size]);
        }
        for (BsonValue element: valArray) {
            accumulator.addValue(element);
        }
        BsonValue result = accumulator.getResult();
        // Must come after getResult, since resetting first would discard the accumulated value.
        accumulator.reset();
        return result;
    }
}
