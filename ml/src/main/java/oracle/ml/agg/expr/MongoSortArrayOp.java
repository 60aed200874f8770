package oracle.ml.agg.expr;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Returns the input array sorted by the sortBy document. A copy is sorted, so the source array
 * keeps its order.
 */
class MongoSortArrayOp extends MongoExpression {

  private MongoExpression expr;
  private BsonJsonUtils.BsonComparator<BsonValue> sortComparator;

  MongoSortArrayOp(String opName, BsonValue val) throws MongoSodaException {
    this.opName = opName;

    if (!val.isDocument())
      throw new MongoSodaException("Invalid value for $sortArray");

    BsonDocument doc = val.asDocument();
    this.expr = MongoExpression.createExpression(doc.get("input"));

    val = doc.get("sortBy");
    // An empty sortBy is rejected because it would give no sort key.
    if (this.expr == null || val == null || !val.isDocument() || val.asDocument().size() == 0)
      throw new MongoSodaException("Invalid value for $sortArray");

    this.sortComparator = new BsonJsonUtils.BsonComparator<BsonValue>(val.asDocument());
  }

  @Override
  /**
   * @return 0 if evaluate can return any value(array or scalar), not only for boolean
   *         1 if evaluate can only return boolean
   *         2 if evaluate can only return not boolean
   */
  int getReturnType() { return 0; }

  @Override
  public BsonValue evaluate(MongoExprContext context) throws MongoSodaException {

    BsonValue value = expr.evaluate(context);
    // A null or missing input yields null. Any other non-array throws.
    if (value == null || value.isNull())
      return BSON_NULL;
    if (!value.isArray())
      throw new MongoSodaException("Array operator input must be array");
    value = new BsonArray(value.asArray()); // sort a copy, not the input
    value.asArray().sort(sortComparator);
    return value;
  }
}
