/*
 * Compiles a two-operand comparison. evaluate computes one ordering of the two results with
 * BsonJsonUtils.compareTo and maps that ordering to the requested operator. The compare code
 * returns the ordering as an int, while every other code returns a boolean.
 */
package oracle.ml.agg.expr;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonInt32;
import org.bson.BsonValue;

class MongoCompOp extends MongoExpression {
    static final int OP_COMP = 0;
    static final int OP_EQ = 1;
    static final int OP_GT = 2;
    static final int OP_GTE = 3;
    static final int OP_LT = 4;
    static final int OP_LTE = 5;
    static final int OP_NE = 6;

    private MongoExpression expr1;
    private MongoExpression expr2;

    MongoCompOp(String op, int stype, BsonValue value)
            throws MongoSodaException {
        opType = stype;
        opName = op;
        // Both operands are required, given as a two-element array.
        if (!value.isArray() || value.asArray().size() != 2) {
            throw new MongoSodaException("Invalid comparison expression");
        }
        BsonArray array = value.asArray();
        expr1 = MongoExpression.createExpression(array.get(0));
        expr2 = MongoExpression.createExpression(array.get(1));
    }

    @Override
    int getReturnType() {
        return 0;
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx)
            throws MongoSodaException {
        BsonValue val1 = expr1.evaluate(ctx);
        BsonValue val2 = expr2.evaluate(ctx);
        int result = BsonJsonUtils.compareTo(val1, val2);
        // The ordering is clamped to -1, 0 or 1 so the compare code returns only these values,
        // e.g. a raw 7 becomes 1.
        if (result > 1) {
            result = 1;
        } else if (result < -1) {
            result = -1;
        }
        switch (opType) {
            case OP_COMP:
                return new BsonInt32(result);
            case OP_EQ:
                return (result == 0)? BsonBoolean.TRUE: BsonBoolean.FALSE;
            case OP_GT:
                return (result > 0)? BsonBoolean.TRUE: BsonBoolean.FALSE;
            case OP_GTE:
                return (result >= 0)? BsonBoolean.TRUE: BsonBoolean.FALSE;
            case OP_LT:
                return (result < 0)? BsonBoolean.TRUE: BsonBoolean.FALSE;
            case OP_LTE:
                return (result <= 0)? BsonBoolean.TRUE: BsonBoolean.FALSE;
            case OP_NE:
                return (result != 0)?
                        BsonBoolean.TRUE: BsonBoolean.FALSE;
        }
        // A type code outside the cases above yields no value.
        return null;
    }
}
