/*
 * Applies a redaction expression to each document of the preceding stage, one level at a time.
 * trim evaluates the expression at every sub-document, and the result must be one of the redaction
 * markers. Prune removes that level, keep retains it whole, and descend recurses into its fields
 * and array elements.
 */
package oracle.ml.agg;

import java.util.Iterator;
import java.util.Map;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageRedact
  extends PipelineStage
{
  MongoExpression expr = null;
  BsonDocument    document = null;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    expr = MongoExpression.createExpression(stageVal);
  }

  @Override
  public boolean hasNext() throws MongoSodaException
  {
    // A pruned top-level document leaves document null, so the loop moves on to the next input
    // document.
    while(document == null && preceding != null && preceding.hasNext())
    {
      document = decode(preceding.next());
      document = (BsonDocument)trim(document, expr);
    }
    if(document != null) return true;

    preceding = null;
    return false;
  }

  @Override
  public BsonDocument next() throws MongoSodaException
  {
    BsonDocument doc = document;
    document = null;

    return doc;
  }

  private BsonValue trim(BsonValue value, MongoExpression expr) throws MongoSodaException
  {
    if(value.isDocument())
    {
      BsonDocument doc = value.asDocument();
      BsonValue result = expr.evaluate(context.init(doc));

      if(!(result instanceof MongoExpression.RedactVar))
        throw new MongoSodaException("Invalid $Redact expression type");

      // Null tells the caller to drop this value from its parent document or array.
      if(result == MongoExpression.RedactVar.PRUNE)
        return null;

      if(result == MongoExpression.RedactVar.KEEP)
        return doc;

      if(result == MongoExpression.RedactVar.DESCEND)
      {
        Iterator<Map.Entry<String,BsonValue>> iter = doc.entrySet().iterator();

        while(iter.hasNext())
        {
          Map.Entry<String,BsonValue> entry = iter.next();
          BsonValue val = entry.getValue();

          if(trim(val, expr) == null)
            iter.remove();
        }
      }
    }
    else if(value.isArray())
    {
      BsonArray array = value.asArray();
      Iterator<BsonValue> aiter = array.iterator();

      while(aiter.hasNext())
      {
        if(trim(aiter.next(), expr) == null)
          aiter.remove();
      }
    }
    // Scalars and descended containers are returned, possibly with entries removed in place, and
    // never as null, so their parents keep them.
    return value;
  }
}
