/*
 * Builds an array literal whose elements are expressions, evaluating each in order against the
 * same context and producing a new array on every call.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonNull;
import org.bson.BsonValue;

class MongoArrayExpr extends MongoExpression {

    int size = 0;
    MongoExpression[] values;

    public MongoArrayExpr(BsonValue value)
            throws MongoSodaException {
        BsonArray array = value.asArray();
        size = array.size();
        // For an empty literal, values stays null, which is why evaluate returns early when size
        // is zero.
        if (size > 0) {
            values = new MongoExpression[size];
            int i = 0;
            for (BsonValue val : array) {
                values[i++] = MongoExpression.createExpression(val);
            }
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
        BsonArray array = new BsonArray();
        if (size == 0) {
            return array; // empty array
        }
        for (MongoExpression expr: values) {
            val = expr.evaluate(ctx);
            // Missing results become BSON null so every element keeps its position.
            array.add(val == null ? BsonNull.VALUE : val);
        }
        return array;
    }
}
