/*
 * Implements $let. It evaluates each expression in vars and binds the results by name in the
 * shared MongoExprContext while in is evaluated. Afterwards it writes the earlier bindings back,
 * so the variables are visible only inside in.
 */
package oracle.ml.agg.expr;

import java.util.Map;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/* $let : {
 * vars : {var1 : expr1, var2 : expr2 ..},
 * in : expression
 * }
 */
class MongoLetOp extends MongoExpression
{
    int size;
    String[] names;
    MongoExpression exprs[];
    MongoExpression inExpr;

    MongoLetOp(String op, BsonValue value) throws MongoSodaException
    {
        opName = op;
        // Exactly two keys are required. A document with two keys but no "vars" fails at the next
        // check, and one without "in" fails after the vars are parsed.
        if (value.isDocument() == false || value.asDocument().size() != 2)
        {
            throw new MongoSodaException("Invalid operator $let");
        }
        BsonDocument doc = value.asDocument();
        value = doc.get("vars");
        if (value == null || value.isDocument() == false)
        {
            throw new MongoSodaException("Invalid operator $let");
        }
        BsonDocument vars = value.asDocument();
        int i = 0;
        size = vars.size();
        names = new String[size];
        exprs = new MongoExpression[size];
        for (Map.Entry<String, BsonValue> e : vars.entrySet())
        {
            names[i] = e.getKey();
            exprs[i] = createExpression(e.getValue());
            i++;
        }
        value = doc.get("in");
        if (value == null)
        {
            throw new MongoSodaException("Invalid operator $let");
        }
        inExpr = createExpression(value);
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException
    {
        BsonValue[] values = new BsonValue[size];
        BsonValue v;

        // All values are computed before any is bound, so each vars expression sees the bindings
        // from outside this $let and never a sibling var from the same vars.
        for (int i = 0; i < size; i++)
            values[i] = exprs[i].evaluate(ctx);

        // bind the variables, keeping the previous bindings
        for (int i = 0; i < size; i++)
        {
            // set's return value replaces the computed value in the array, so the array now holds
            // each name's earlier binding, which the loop after in writes back.
            values[i] = ctx.set(names[i], values[i]);
        }

        v = inExpr.evaluate(ctx);

        // restore the previous bindings
        for (int i = 0; i < size; i++)
        {
            ctx.set(names[i], values[i]);
        }

        return v;
    }

    @Override
    int getReturnType()
    {
        return 0;
    }
}
