/*
 * Implements $mergeObjects over an array of expressions. Each expression is evaluated in order and
 * its fields are copied into one new document, with later documents overwriting earlier keys.
 */
package oracle.ml.agg.expr;

import java.util.Map;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/*
 * operator $mergeObject:  [expression1, expression2, ...]
 */
class MongoMergeObjectOp extends MongoExpression
{
    MongoExpression[] exprArray = null;

    MongoMergeObjectOp(String op, BsonValue value) throws MongoSodaException
    {
        opName = op;
        // Only the array form is accepted; any other operand throws when the expression is parsed.
        if (!value.isArray())
            throw new MongoSodaException("Invalid $mergeObject");
        BsonArray array = value.asArray();
        int length = array.size();
        exprArray = new MongoExpression[length];
        for (int i = 0; i < length; i++)
        {
            exprArray[i] = createExpression(array.get(i));
        }
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException
    {
        BsonValue val;
        BsonDocument doc = new BsonDocument();

        for (int i = 0; i < exprArray.length; i++)
        {
            val = exprArray[i].evaluate(ctx);
            // Null results are skipped, so [null, {a: 1}] gives {a: 1}, while any other
            // non-document result throws.
            if (val == null || val.isNull())
                continue;
            if (!val.isDocument())
            {
                throw new MongoSodaException("Invalid operand for $mergeObject");
            }
            for (Map.Entry<String, BsonValue> v : val.asDocument().entrySet())
            {
                // put replaces an existing key, so [{a: 1, b: 2}, {b: 3}] produces {a: 1, b: 3}.
                // An empty array yields an empty document.
                doc.put(v.getKey(), v.getValue());
            }
        }
        return doc;
    }

    @Override
    int getReturnType()
    {
        return 0;
    }

}
