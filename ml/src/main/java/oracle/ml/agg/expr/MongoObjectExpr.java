/*
 * Evaluates an object-shaped expression whose keys map to sub-expressions, in one of two ways.
 * evaluate builds a plain document of results, while evaluateOrSelect projects over the current
 * document and lets each key's existing value decide how its sub-expression is applied. remove
 * strips the named fields from a given document in place. The keys and exprs arrays are filled in
 * the document's iteration order and stay index-aligned; both remain null for an empty document,
 * and then both evaluations return an empty document.
 */
package oracle.ml.agg.expr;

import java.util.Collection;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoObjectExpr extends MongoExpression {
  String [] keys;
  MongoExpression[] exprs;

  public MongoObjectExpr(BsonValue expr) throws MongoSodaException {
    BsonDocument doc = expr.asDocument();
    int size = doc.size();
    if (size > 0) {
      keys = new String[size];
      int i = 0;
      for (String key : doc.keySet()) {
        keys[i++] = key;
      }

      exprs = new MongoExpression[size];
      Collection<BsonValue> values = doc.values();
      i = 0;
      for (BsonValue val : values) {
        exprs[i++] = createExpression(val);
      }
    }
  }

  int getReturnType () {
    return 0;
  }

  public BsonValue evaluateOrSelect(MongoExprContext ctx)
    throws MongoSodaException {
    BsonDocument doc = new BsonDocument();
    if (keys == null) {
      return doc;
    }

    int size = keys.length;
    BsonValue result;
    // The starting context is saved because a nested evaluateOrSelect or arrayEval moves ctx into
    // a subdocument; it is restored at the top of each key.
    BsonDocument ctxDoc = ctx.thisCtx;

    for (int i = 0; i < size; i++) {
      result = null;
      ctx.setContext(ctxDoc);
      String key = keys[i];
      BsonValue val = (ctxDoc == null) ? null : ctxDoc.get(key);
      
      // An existing subdocument recurses with itself as context, an array is walked element by
      // element, and a scalar or absent field evaluates against the saved context.
      if (val != null) {
        if (val.isDocument()) {
          result = exprs[i].evaluateOrSelect(ctx.setContext(val.asDocument()));
        } else if (val.isArray()) {
          result = arrayEval(val, exprs[i], ctx);
        } else {
          result = exprs[i].evaluate(ctx);
        }
      } else {
        result = exprs[i].evaluate(ctx);
      }

      if (result != null) {
        // A literal that yields a boolean or number acts as an include flag and copies the
        // existing field value if there is one, e.g. key a with a literal yielding 1 over {a: 5,
        // b: 6} gives {a: 5}; other literal results are stored as they are.
        if (exprs[i] instanceof MongoLiteralOp) {
          if (result.isBoolean() || result.isNumber()) {
            if (val != null) {
              doc.put(key, val); 
            }
          } else if (result != BSON_NULL) {
            doc.put(key, result); 
          }
        } else if (result != BSON_NULL) {
          doc.put(key, result); 
        }
      }
    }

    return doc;
  }

  /**
   * Nested arrays recurse so the output keeps the input's array shape; context is reset before
   * each element because a document element moves it.
   */
  BsonValue arrayEval(BsonValue val, MongoExpression expr, MongoExprContext ctx)
    throws MongoSodaException {
    if (val.isArray()) {
      BsonDocument ctxDoc = ctx.thisCtx;
      BsonArray varray = val.asArray();
      BsonArray result = new BsonArray();
      for (int i = 0; i < varray.size(); i++) {
        ctx.setContext(ctxDoc);
        result.add(arrayEval(varray.get(i), expr, ctx));
      }
      return result;
    } else if (val.isDocument()) {
      return expr.evaluateOrSelect(ctx.setContext(val.asDocument()));
    } else {
      return expr.evaluate(ctx);
    }
  }

  public BsonValue evaluate(MongoExprContext context)
    throws MongoSodaException {
    BsonDocument doc = new BsonDocument();
    if (keys == null) {
      return doc;
    }

    int size = keys.length;
    for (int i = 0; i < size; i++) {
      BsonValue val = exprs[i].evaluate(context);
      if (val != null) // a missing field is left out
        doc.put(keys[i], val);
    }

    return doc;
  }

  /**
   * Mutates the given document: a field whose expression is itself an object expression is pruned
   * recursively inside its value, and any other named field is deleted; arrays apply this to every
   * element and scalars are left alone.
   */
  public void remove(BsonValue val) {
    if (val.isArray()) {
      BsonArray array = val.asArray();
      for (BsonValue value : array) {
        remove(value);
      }
      return;
    } else if (!val.isDocument()) {
        return;
    }

    BsonDocument doc = val.asDocument();
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      BsonValue value = doc.get(key);
      if (value != null) {
        if (exprs[i] instanceof MongoObjectExpr) {
          ((MongoObjectExpr)exprs[i]).remove(doc.get(key));
        } else {
          doc.remove(key);
        }
      }
    }
  }
}
