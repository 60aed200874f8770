/*
 * Evaluates a switch expression. The constructor reads the branches array, requires each branch to
 * be a document of exactly two fields, case and then, and compiles them into the parallel arrays
 * condExprs and thenExprs; a default is optional. evaluate tests the cases in order, evaluates
 * only the then of the first true case, and otherwise falls back to the default.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoCmd;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoSwitchOp extends MongoExpression {

  /**
   * condExprs[i] and thenExprs[i] come from the same branch; size is their shared length.
   */
  MongoExpression[] condExprs;
  MongoExpression[] thenExprs;
  MongoExpression dfExpr;
  int size;

  MongoSwitchOp(String opName, BsonValue value) throws MongoSodaException {
    this.opName = opName;

    if (!value.isDocument())
      throw new MongoSodaException("Invalid value for operator $switch");

    BsonArray branches = MongoCmd.getArrayField(value.asDocument(), "branches", true, false, "$switch");
    BsonValue defaultval = value.asDocument().get("default");
    if (defaultval != null)
      dfExpr = MongoExpression.createExpression(defaultval);

    size = branches.size();
    // An empty branches array is rejected.
    if (size > 0) {
      condExprs = new MongoExpression[size];
      thenExprs = new MongoExpression[size];
      for (int i = 0; i < size; i++) {
        value = branches.get(i);
        if (!value.isDocument() || value.asDocument().size() != 2)
          throw new MongoSodaException("Invalid value for operator $switch");
        BsonDocument doc = value.asDocument();
        value = doc.get("case");
        if (value == null)
          throw new MongoSodaException("Invalid value for operator $switch");
        condExprs[i] = MongoExpression.createExpression(value);

        value = doc.get("then");
        if (value == null)
          throw new MongoSodaException("Invalid value for operator $switch");
        thenExprs[i] = MongoExpression.createExpression(value);
      }
    } else
      throw new MongoSodaException("Invalid value for operator $switch");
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

    for (int i = 0; i < size; i++) {
      // Once a case is true, the later cases are never evaluated.
      BsonBoolean bval = toBoolean(condExprs[i].evaluate(context));
      if (bval.getValue())
        return (thenExprs[i].evaluate(context));
    }
    // With no matching branch and no default, evaluation fails instead of returning null.
    if (dfExpr == null)
      throw new MongoSodaException("Error in evaluating expr '$switch'");
    else
      return dfExpr.evaluate(context);
  }
}
