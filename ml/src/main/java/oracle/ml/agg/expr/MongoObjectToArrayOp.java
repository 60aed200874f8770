/*
 * Implements $objectToArray by evaluating one operand and turning a document into an array of k/v
 * pair documents in the document's iteration order. For example, {a: 1, b: 2} becomes [{k: "a", v:
 * 1}, {k: "b", v: 2}]. A null or missing operand gives null, and any other non-document value
 * throws.
 */
package oracle.ml.agg.expr;

import java.util.Iterator;
import java.util.Map;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

class MongoObjectToArrayOp extends MongoExpression {
  MongoExpression expr;

  MongoObjectToArrayOp(String op, BsonValue value)
    throws MongoSodaException {
    opName = op;
    expr = createExpression(value);
  }

  int getReturnType() {
    return 0;
  }

  public BsonValue evaluate(MongoExprContext ctx)
    throws MongoSodaException {
    BsonValue value = expr.evaluate(ctx);
    if (value == null || value.isNull()) {
      return BSON_NULL;
    }

    if (!value.isDocument()) {
      throw new MongoSodaException("Invalid operand for $objectToArray");
    }

    BsonDocument document = value.asDocument();
    Iterator<Map.Entry<String, BsonValue>> iter = document.entrySet().iterator();
    BsonArray array = new BsonArray();
    while (iter.hasNext()) {
      BsonDocument doc = new BsonDocument();
      Map.Entry<String, BsonValue> entry = iter.next();
      doc.put("k", new BsonString(entry.getKey()));
      doc.put("v", entry.getValue());
      array.add(doc);
    }

    return array;
  }
}
