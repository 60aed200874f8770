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
        BsonValue opv = null;
        BsonValue opt = null;
        BsonValue ope = null;
        if (value.isDocument()) {
            BsonDocument doc = value.asDocument();
            opv = doc.get("if");
            opt = doc.get("then");
            ope = doc.get("else");
        } else if (value.isArray()) {
            BsonArray array = value.asArray();
            if (array.size() != 3) {
                throw new MongoSodaException("Invalid operator $cond");
            }
            opv = array.get(0);
            opt = array.get(1);
            ope = array.get(2);
        }
        if (opv == null || opt == null || ope == null) {
            throw new MongoSodaException("Invalid operator $cond");
        }
        opIf = MongoExpression.createExpression(opv);
        opThen = MongoExpression.createExpression(opt);
        opElse = MongoExpression.createExpression(ope);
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
        if (bval.getValue()) {
            return opThen.evaluate(ctx);
        }
        return opElse.evaluate(ctx);
    }
}
