/*
 * Implements $ifNull: returns the first operand that evaluates to neither Java null nor BSON null,
 * and otherwise the value of the last, fallback operand.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/*
 * $ifNull : [expr1, expr2, ...., otherwise ]
 */
class MongoIfNullOp extends MongoExpression
{
    MongoExpression[] inputs;
    int size;
    MongoExpression replace;

    MongoIfNullOp(String op, BsonValue value) throws MongoSodaException
    {
        opName = op;
        // At least one tested expression plus the fallback is required, so a one-element array or
        // a non-array throws.
        if (value.isArray() == false || value.asArray().size() < 2)
            throw new MongoSodaException("Invalid $ifNull");
        BsonArray array = value.asArray();
        size = array.size() - 1;
        inputs = new MongoExpression[size];
        for (int i = 0; i < size; i++)
        {
            inputs[i] = createExpression(array.get(i));
        }
        replace = createExpression(array.get(size));
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException
    {
        BsonValue v = null;
        // Operands are evaluated left to right and evaluation stops at the first non-null. For
        // ["$a", "$b", 0], "$b" is never evaluated when "$a" is 5, and the fallback is evaluated
        // only when every input is null.
        for (int i = 0; i < size; i++)
        {
            v = inputs[i].evaluate(ctx);
            if (v != null && v.isNull() == false)
                return v;
        }
        return replace.evaluate(ctx);
    }

    @Override
    int getReturnType()
    {
        return 0;
    }
}
