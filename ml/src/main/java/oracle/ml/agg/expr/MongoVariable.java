package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDateTime;
import org.bson.BsonValue;

class MongoVariable extends MongoExpression {

  private boolean time;
  private RedactVar reVar = null;
  private boolean remove = false;

  MongoVariable(String var) {

    // Names not listed leave every flag unset, so evaluate returns null for them.
    switch (var) {
    case "$$PRUNE":
      this.reVar = RedactVar.PRUNE;
      break;
    case "$$KEEP":
      this.reVar = RedactVar.KEEP;
      break;
    case "$$DESCEND":
      this.reVar = RedactVar.DESCEND;
      break;
    case "$$NOW":
    case "$$CLUSTER_TIME":
      time = true;
      break;
    case "$$REMOVE":
      remove = true;
      break;
    }
  }
  @Override
  /**
   * @return 0 if evaluate can return any value(array or scalar), not only for boolean
   *         1 if evaluate can only return boolean
   *         2 if evaluate can only return not boolean
   */
  int getReturnType() { return 0; }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {

    if (reVar != null)
      return reVar;
    // Both $$NOW and $$CLUSTER_TIME read the wall clock on each evaluation, so two uses can
    // differ.
    if (time)
      return new BsonDateTime(System.currentTimeMillis());

    return null;
  }
}
