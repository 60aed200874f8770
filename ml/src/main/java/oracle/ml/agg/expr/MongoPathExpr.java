/*
 * Resolves a dotted field path such as "$a.b" or "$$ROOT.a" against the expression context. The
 * constructor splits the path on dots and reads the first step to choose the base value (root
 * document, current document or a named variable). It also sets the step index where walking
 * starts. evaluate fetches that base and nextStep walks the remaining steps recursively.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoPathExpr extends MongoExpression {
  int start;
  String [] steps = null;
  boolean rootVal = false;
  boolean currentVal = false;
  boolean var = false;
  boolean remove = false;

  MongoPathExpr(BsonValue expr) throws MongoSodaException {
    if (expr == null || !expr.isString()) {
      throw new MongoSodaException("Invalid path expression");
    }

    String path = expr.asString().getValue();
    // For "$a.b" the steps become [a, b] with start 0 once the $ is stripped, and for "$$ROOT.a"
    // they are [$$ROOT, a] with start skipping the variable step; a first step without $ sets no
    // base flag, so evaluate returns null.
    steps = path.split("\\.");

    String field = steps[0];
    start = 0;

    if (field.equals("$$REMOVE")) {
      remove = true;
    } else if (field.equals("$$ROOT")) {
      rootVal = true;
      start++;
    } else if (field.equals("$$CURRENT")) {
      currentVal = true;
      start++;
    } else if (field.startsWith("$$")) {
      var = true;
      start++;
    } else if (field.startsWith("$")) {
      currentVal = true;
      steps[0] = field.substring(1, field.length());
    }
  }

  public BsonValue evaluate(MongoExprContext ctx)
    throws MongoSodaException {
    BsonValue value = null;

    if (remove) {
      return null;
    } else if (rootVal) {
      value = ctx.rootDoc;
    } else if (currentVal) {
      value = ctx.current;
    } else if (var) {
      // The variable is looked up by its full first step, $$ prefix included.
      value = ctx.get(steps[0]);
    }

    return nextStep(steps, start, value);
  }

  private BsonValue nextStep(String [] steps, int idx, BsonValue value) {
    if (idx == steps.length) {
      return value;
    }

    if (value == null) {
      return null;
    }

    if (value.isDocument()){
      value = value.asDocument().get(steps[idx]);
      return nextStep(steps, idx+1, value);
    }
    
    // An array maps the same step over each element and drops elements where the path is missing,
    // e.g. $a.b over {a: [{b: 1}, {c: 2}]} gives [1]; a scalar reached before the path ends gives
    // null.
    if (value.isArray()) {
      BsonArray array = new BsonArray();
      BsonArray old = value.asArray();
      for (int i = 0; i < old.size(); i++) {
        BsonValue val = nextStep(steps, idx, old.get(i));
        if (val != null) {
          array.add(val);
        }
      }
      return array;
    }
    return null;
  }

  protected int getReturnType() {
    return ANY_TYPE;
  }
}
