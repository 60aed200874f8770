/*
 * Evaluates the logical and, or and not operators over a list of compiled sub-expressions,
 * converting each result with toBoolean. The constructor requires an array operand with at least
 * one element, and exactly one element for not. Evaluation walks the list in order and stops at
 * the first result that decides the outcome.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonValue;

class MongoBooleanOp extends MongoExpression {
    static final int OP_AND = 0;
    static final int OP_OR = 1;
    static final int OP_NOT = 2;

    MongoExpression[] exprs;

    MongoBooleanOp(String op, int stype, BsonValue expr)
            throws MongoSodaException {
        opType = stype;
        opName = op;

        if (!expr.isArray()) {
            throw new MongoSodaException("expect array value");
        }
        BsonArray array = expr.asArray();
        int size = array.size();
        // Not takes exactly one argument, while and and or take one or more.
        if (size < 1 || (size > 1 && opType == OP_NOT)) {
            throw new MongoSodaException("wrong argument number");
        }
        exprs = new MongoExpression[size];
        for (int i = 0; i < size; i++) {
            exprs[i] = MongoExpression.createExpression(array.get(i));
        }
    }

    @Override
    int getReturnType() {
        return 0;
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx)
            throws MongoSodaException {
        BsonBoolean result;
        switch (opType) {
            case OP_AND:
                // Short-circuits: once an operand is false, later operands are not evaluated, e.g.
                // [false, x] never evaluates x.
                for (MongoExpression expr: exprs) {
                    BsonValue val = expr.evaluate(ctx);
                    result = toBoolean(val);
                    if (!result.getValue()) {
                        return BsonBoolean.FALSE;
                    }
                }
                return BsonBoolean.TRUE;
            case OP_OR:
                // Stops at the first truthy operand; if every operand is falsy, the result is
                // false.
                for (MongoExpression expr: exprs) {
                    BsonValue val = expr.evaluate(ctx);
                    result = toBoolean(val);
                    if (result.getValue()) {
                        return BsonBoolean.TRUE;
                    }
                }
                return BsonBoolean.FALSE;
            case OP_NOT:
                BsonValue val = exprs[0].evaluate(ctx);
                result = toBoolean(val);
                return (result.getValue()? BsonBoolean.FALSE: BsonBoolean.TRUE);
            // Any other type code evaluates to false.
            default:
                return BsonBoolean.FALSE;
        }
    }

}
