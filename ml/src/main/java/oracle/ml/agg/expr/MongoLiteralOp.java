/*
 * Constant node: returns the stored BSON value with no parsing, so {$literal: "$a"} yields the
 * string "$a" rather than a field path.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/*
 * $literal: expr
 */
class MongoLiteralOp extends MongoExpression
{
    BsonValue value;

    public MongoLiteralOp(BsonValue expr) throws MongoSodaException
    {
        opName = "literal";
        value = expr;
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException
    {
        // Arrays and documents come back as clones, so a caller that changes entries of the result
        // leaves the stored constant intact.
        if (value.isArray())
            return value.asArray().clone();
        if (value.isDocument())
            return value.asDocument().clone();
        return value;
    }

    @Override
    int getReturnType()
    {
        return 0;
    }

}
