/*
 * Implements a conditional expression. The constructor accepts either an if/then/else document or
 * a three-element array and compiles all three branches. evaluate tests the condition with
 * toBoolean and evaluates only the chosen branch.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoCondOp extends MongoExpression {
    MongoExpression opIf;
    MongoExpression opThen;
    MongoExpression opElse;

    MongoCondOp(String op, BsonValue value)
            throws MongoSodaException {

        opName = op;
        BsonValue ifValue = null;
        BsonValue thenValue = null;
        BsonValue elseValue = null;
        // Only the if, then and else keys are read, so any other keys in the document are ignored.
        if (value.isDocument()) {
            BsonDocument doc = value.asDocument();
            ifValue = doc.get("if");
            thenValue = doc.get("then");
            elseValue = doc.get("else");
        } else if (value.isArray()) {
            BsonArray array = value.asArray();
            if (array.size() != 3) {
                throw new MongoSodaException("Invalid operator $cond");
            }
            ifValue = array.get(0);
            thenValue = array.get(1);
            elseValue = array.get(2);
        }
        // Also rejects operands that are neither documents nor arrays, because all three values
        // stay null in that case.
        if (ifValue == null || thenValue == null || elseValue == null) {
            throw new MongoSodaException("Invalid operator $cond");
        }
        opIf = MongoExpression.createExpression(ifValue);
        opThen = MongoExpression.createExpression(thenValue);
        opElse = MongoExpression.createExpression(elseValue);
    }

    @Override
    int getReturnType() {
        return 0;
    }

    @Override
    public BsonValue evaluate(MongoExprContext ctx)
            throws MongoSodaException {
        BsonValue val;
        BsonBoolean bval;
        val = opIf.evaluate(ctx);
        bval = toBoolean(val);
        // The branch not taken is never evaluated, so its errors do not surface.
        if (bval.getValue()) {
            return opThen.evaluate(ctx);
        }
        return opElse.evaluate(ctx);
    }
}
