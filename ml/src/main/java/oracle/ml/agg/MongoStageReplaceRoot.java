/*
 * Replaces each input document with the result of the newRoot expression evaluated against it.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageReplaceRoot
  extends PipelineStage
{
  MongoExpression expr;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    if(stageVal.isDocument())
    {
      BsonDocument doc = stageVal.asDocument();

      // The spec must be a document with exactly one key, newRoot; anything else fails.
      if(doc.size() == 1)
      {
        BsonValue val = doc.get("newRoot");

        if(val != null)
        {
          expr = MongoExpression.createExpression(val);
          return;
        }
      }
    }
    throw new MongoSodaException("Invalid stage $replaceRootd");

  }

  @Override
  public boolean hasNext() throws MongoSodaException
  {
    if(preceding != null && preceding.hasNext()) return true;

    return false;
  }

  @Override
  public BsonDocument next() throws MongoSodaException
  {
    BsonDocument doc = preceding.next();
    BsonValue result = expr.evaluate(context.init(doc));
    // A null or non-document result fails the whole stage instead of skipping the document.
    if(result != null && result.isDocument())
      return result.asDocument();

    throw new MongoSodaException("Stage $replaceRoot not return docudment");
  }
}
