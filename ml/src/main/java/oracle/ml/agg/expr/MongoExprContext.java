package oracle.ml.agg.expr;

import java.util.HashMap;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Bindings for evaluating expressions: $$ROOT and $$CURRENT (the input document),
 * the (sub-)document being projected, and variables of $let, $map, $filter, $reduce.
 */
public class MongoExprContext {
  BsonDocument rootDoc;
  BsonDocument current;
  BsonDocument thisCtx;
  private final Map<String, BsonValue> vars = new HashMap<String, BsonValue>();

  /**
   * Starts on a new input document.
   */
  public MongoExprContext init(BsonDocument doc) {
    rootDoc = doc;
    current = doc;
    thisCtx = doc;
    return this;
  }

  /**
   * Switches the document being projected (nullable); $$ROOT and $$CURRENT stay.
   */
  public MongoExprContext setContext(BsonDocument doc) {
    thisCtx = doc;
    return this;
  }

  /**
   * Value of a variable, named with or without its "$$", or null if unbound.
   */
  BsonValue get(String name) {
    return vars.get(bare(name));
  }

  /**
   * Binds a variable (null unbinds it) and returns its previous value.
   */
  BsonValue set(String name, BsonValue value) {
    return (value == null) ? vars.remove(bare(name)) : vars.put(bare(name), value);
  }

  private static String bare(String name) {
    return name.startsWith("$$") ? name.substring(2) : name;
  }
}
