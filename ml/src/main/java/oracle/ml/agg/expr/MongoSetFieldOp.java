/*
 * Builds a copy of an input document with one field set, or removed when unset is true. The
 * constructor requires field and input entries, plus a value entry unless it is unsetting.
 * evaluate resolves the field name, copies the evaluated input document and applies the change to
 * the copy.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

class MongoSetFieldOp extends MongoExpression {
  MongoExpression field;
  MongoExpression input;
  MongoExpression setVal;
  boolean unset;

  MongoSetFieldOp(String op, BsonValue value, boolean unset)
    throws MongoSodaException {
    opName = op;
    this.unset = unset;

    if (!value.isDocument()) {
      throw new MongoSodaException("Invalid $setField");
    }

    BsonDocument doc = value.asDocument();
    BsonValue val = doc.get("field");
    // Null, missing and undefined operands are rejected when the expression is built, not at
    // evaluation.
    if (val == null || val.isNull() || val.getBsonType() == BsonType.UNDEFINED) {
      throw new MongoSodaException("Invalid $setField");
    }
    field = MongoExpression.createExpression(val);

    val = doc.get("input");
    if (val == null || val.isNull() || val.getBsonType() == BsonType.UNDEFINED) {
      throw new MongoSodaException("Invalid $setField");
    }
    input = MongoExpression.createExpression(val);

    val = doc.get("value");
    if (!unset && (val == null || val.isNull() ||val.getBsonType() == BsonType.UNDEFINED)) {
      throw new MongoSodaException("Invalid $setField");
    }
    setVal = MongoExpression.createExpression(val);
  }

  int getReturnType() {
    return 0;
  }

  public BsonValue evaluate(MongoExprContext ctx)
    throws MongoSodaException {
    BsonDocument doc;

    BsonValue val = field.evaluate(ctx);
    // The field name must evaluate to a string or the call throws, while a null input document
    // just gives null.
    if (val == null || !val.isString()) {
      throw new MongoSodaException("Invalid $setField operand");
    }
    String key = val.asString().getValue();

    val = input.evaluate(ctx);
    if (val == null || val.isNull()) {
      return BSON_NULL;
    } else if (!val.isDocument()) {
      throw new MongoSodaException("Invalid $setField operand");
    }

    doc = new BsonDocument(); // a copy: the input stays as it is
    doc.putAll(val.asDocument());
    if (unset) {
      doc.remove(key);
    } else if (setVal instanceof MongoVariable) {
      doc.remove(key);
    } else {
      val = setVal.evaluate(ctx);
      // When the value evaluates to Java null, the field keeps whatever the input had.
      if (val != null) {
        doc.put(key, val);
      }
    }
    return doc;
  }
}
