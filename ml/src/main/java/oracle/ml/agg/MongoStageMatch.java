/*
 * Filters the preceding stage, passing on only the documents that the filter document matches.
 */
package oracle.ml.agg;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageMatch
  extends PipelineStage
{
  BsonDocument filter;
  BsonDocument current = null;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    if(stageVal.isDocument())
    {
      filter = stageVal.asDocument();
    }
    else
    {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$match", stageVal.getBsonType().toString());
    }
  }

  @Override
  public void close() throws MongoSodaException
  {
    // Releases the input and detaches it, so hasNext afterwards returns false.
    if(preceding != null)
      preceding.close();
    preceding = null;
  }

  @Override
  public boolean hasNext() throws MongoSodaException
  {
    if(preceding == null) return false;
    // A match already buffered is kept, so repeated hasNext calls consume no further input.
    if(current != null) return true;

    while(preceding.hasNext())
    {
      BsonDocument next = preceding.next();

      if(BsonJsonUtils.match(next, filter, null))
      {
        current = next;
        return true;
      }
    }
    return false;
  }

  @Override
  public BsonDocument next() throws MongoSodaException
  {
    // Hands out the buffered match and clears it. Without a prior successful hasNext this returns
    // null.
    if(current != null)
    {
      BsonDocument next = current;
      current = null;
      return next;
    }

    return null;
  }
}
