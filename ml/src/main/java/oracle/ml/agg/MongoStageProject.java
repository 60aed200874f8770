/*
 * Implements $project in two modes chosen by init. Exclusion mode removes the named paths from
 * each input document. Inclusion mode builds a new document holding _id (unless suppressed) plus
 * the named paths or computed values. Dotted keys are split into path arrays; boolean or numeric
 * values mean include or exclude, and any other value is compiled into an expression. next either
 * strips paths in place through removeField, or collects per-path fragments from includeField and
 * combines them with merge.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageProject
  extends PipelineStage
{
  BsonDocument selector;
  protected String[][]   fields;
  protected MongoExpression[] exprs;
  protected boolean removeKey = false;
  protected boolean isExclusion = false;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    if (!stageVal.isDocument() || stageVal.asDocument().size()==0)
    {
      throw MongoCmd.buildException(
          MongoMessage.RR_INVALID_TYPE, "$project",
          stageVal.getBsonType().toString());
    }

    selector = stageVal.asDocument();

    int size = selector.size();

    BsonValue val = selector.get("_id");

    // _id is handled apart from the other fields: 0, a negative number or false suppresses it. The
    // key is then removed from the selector so that it does not affect the mode check.
    if(val != null && (val.isBoolean() || val.isNumber()))
    {
      if(val.isNumber() && val.asNumber().intValue() <= 0)
        removeKey  = true;
      if(!removeKey && val.isBoolean() && !val.asBoolean().getValue())
        removeKey = true;

      selector.remove("_id");
      size--;
    }

    // When only an _id spec was given, {_id: 0} becomes an exclusion that drops _id alone, while
    // {_id: 1} becomes an inclusion that copies only _id.
    if(selector.isEmpty())
    {
      isExclusion = removeKey;
      fields = new String[0][];
      return;
    }

    fields = new String[size][];

    isExclusion = (checkProject(selector)==0);

    exprs = new MongoExpression[size];

    int i = 0;
    for (Map.Entry<String, BsonValue> qvpair : selector.entrySet())
    {
      String key    = qvpair.getKey();

      fields[i] = key.split("\\.");
      // In inclusion mode, a path that starts with _id, such as "_id.a", suppresses the plain _id
      // copy so that the field's own projection supplies it.
      removeKey = removeKey || (!isExclusion && fields[i][0].equals("_id"));

      if (exprs != null)
      {
        val = qvpair.getValue();

        if (!val.isBoolean() && !val.isNumber())
          exprs[i] = MongoExpression.createExpression(val);
        else
          exprs[i] = null;
        i++;
      }
    }
  }

  // 1 for inclusion, 0 for exclusion
  private int checkProject(BsonValue value) throws MongoSodaException
  {
    if (value.isBoolean())
    {
      return value.asBoolean().getValue() ? 1 : 0;
    }
    else if (value.isNumber())
    {
      return value.asNumber().intValue()==0 ? 0 
          : 1;
    }
    else if (value.isDocument())
    {
      BsonDocument doc = value.asDocument();
      int          mode = -1;

      for (Map.Entry<String, BsonValue> qvpair : doc.entrySet())
      {
        int               seen = 0;

        String key = qvpair.getKey();

        // Operator keys count as inclusion without their value being checked. Values that are not
        // numbers, booleans or documents also count as inclusion through the final return 1.
        if (key.startsWith("$"))
          seen = 1; // skip check
        else
        {
          BsonValue val = qvpair.getValue();

          seen = checkProject(val);
        }
        if (mode < 0)
          mode = seen;
        else if (mode != seen)
        {
          throw MongoCmd.buildException(
              MongoMessage.RR_INVALID_AGGR_STAGE, "$project",
              "cannot have both inclusion and exclusion");
        }
      }
      return Math.max(mode, 0);
    }
    return 1;
  }


  @Override
  public boolean hasNext() throws MongoSodaException
  {
    if(preceding != null && preceding.hasNext()) return true;

    return false;
  }

  @Override
  public BsonDocument next()
      throws MongoSodaException
  {
    if(preceding == null)
      return null;

    BsonDocument doc = preceding.next();

    if(doc == null) return null;

    BsonDocument   newdoc;

    if(isExclusion)
    {
      doc = decode(doc);

      if(removeKey)
        doc.remove("_id");

      // Each path is removed in place. For a path with an expression, that expression's remove
      // decides what happens to the value found there.
      for(int i = 0; i < fields.length; i++)
      {
        String[] path = fields[i];

        removeField(path, 0, doc, exprs[i]);
      }

      return doc;
    }

    newdoc = new BsonDocument();

    if(!removeKey && doc.containsKey("_id"))
      newdoc.put("_id", doc.get("_id"));

    for(int i = 0; i < fields.length; i++)
    {
      BsonValue value = null;
      String[] path = fields[i];

      // The context is reset to the whole document for every path, because includeField narrows it
      // to sub-documents while descending.
      context.init(doc);

      value = includeField(path, 0, doc, exprs[i]);

      // Example: paths a.b and a.c return {a: {b: ...}} and {a: {c: ...}}, and merge combines them
      // under one a sub-document.
      if(value != null && value.isDocument())
        merge(newdoc, value);
    }

    return newdoc;
  }

  // dotted paths of the same parent share its sub-document (or array)
  private static void merge(BsonValue into, BsonValue from)
  {
    // Arrays are merged element by element at equal positions. This lines up the per-element
    // fragments that includeField builds for the same array.
    if(into.isArray())
    {
      for(int i = 0; i < from.asArray().size(); i++)
        merge(into.asArray().get(i), from.asArray().get(i));
      return;
    }
    for(Map.Entry<String, BsonValue> qvpair : from.asDocument().entrySet())
    {
      BsonValue old = into.asDocument().get(qvpair.getKey());

      // Only values of the same container type are combined recursively; any other value is
      // overwritten by the newer fragment.
      if(old != null && old.getBsonType() == qvpair.getValue().getBsonType()
          && (old.isDocument() || old.isArray()))
        merge(old, qvpair.getValue());
      else
        into.asDocument().put(qvpair.getKey(), qvpair.getValue());
    }
  }

  private void removeField(String[] path, int idx,
      BsonValue parent, MongoExpression expr)
  {
    if(parent == null) return;

    // For an array, the same step is applied to every element; the array itself is not a document,
    // so nothing more happens to it.
    if(parent.isArray())
    {
      BsonArray array = parent.asArray();

      for(BsonValue val : array)
        removeField(path, idx, val, expr);
    }

    String key = path[idx];

    if(parent.isDocument())
    {
      BsonDocument doc = parent.asDocument();
      BsonValue    value = doc.get(key);

      idx++;

      if(idx == path.length)
      {
        if(expr == null)
          doc.remove(key);
        else
          ((MongoObjectExpr) expr).remove(value);
        return;
      }
      removeField(path, idx, value, expr);
    }
  }

  private BsonValue  includeField(String[] path, int step, 
      BsonValue parent, MongoExpression expr) throws MongoSodaException
  {
    // Each array element is projected with the same step, and null or BSON-null results are
    // dropped. An element lacking the field still yields an empty document, so [{b: 1}, {c: 2}]
    // projected on b gives [{b: 1}, {}].
    if(parent != null && parent.isArray())
    {
      BsonArray pa = parent.asArray();
      BsonArray array = new BsonArray();

      for(int i = 0; i < pa.size(); i++)
      {
        BsonValue val = includeField(path, step, pa.get(i), expr);

        if(val == null || val.isNull())
          continue;

        array.add(val);
      }
      return array;
    }

    // Reached only after stepping into an array's elements at the end of the path with an object
    // expression. The expression is then evaluated with each element document as context.
    if(step >= path.length)
    {
      if(parent != null && parent.isDocument())
      {
        context.setContext(parent.asDocument());
      }
      return expr.evaluateOrSelect(context);
    }

    String key = path[step];
    BsonValue value = null;

    BsonDocument newDoc = new BsonDocument();

    if(parent != null && parent.isDocument())
      value = parent.asDocument().get(key);

    // An array is descended element by element when more path steps remain or an object expression
    // must be applied per element. Otherwise the array is handled like any other value below.
    if(value != null && value.isArray() && (step < path.length-1 || expr instanceof MongoObjectExpr))
    {
      step++;
      value = includeField(path, step, value, expr);
      if(value == null || value.isNull())
        return newDoc;

      newDoc.put(key, value);

      return newDoc;
    }

    BsonDocument doc = (value != null && value.isDocument()) 
        ? value.asDocument() : null;

    // At the last step, a plain include copies the value. An expression is instead evaluated with
    // the value's document, or null, as context, and its result replaces the value. Null results
    // leave the key out.
    if(step == path.length-1 )
    {
      if(expr != null)
      {
        value = expr.evaluateOrSelect(context.setContext(doc));
      }
      if(value != null && !value.isNull())
        newDoc.put(key, value);

      return newDoc;
    }

    // At an intermediate step, the fragment built for the rest of the path is nested under this
    // key.
    step++;
    BsonValue val = includeField(path, step, value, expr);

    if(val != null)
      newDoc.put(key, val);

    return newDoc;
  }
}
