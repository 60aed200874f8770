/*
 * Passes documents through from the preceding stage until limit of them have been returned, then
 * releases the input.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageLimit
    extends PipelineStage
{
  long      limit = 0;
  private long count;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    if(!stageVal.isNumber())
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$limit", stageVal.getBsonType().toString());

    limit = stageVal.asNumber().longValue();
    count = 0;
  }

  @Override
  public boolean hasNext()
      throws MongoSodaException
  {
    if(preceding == null) return false;

    // next raises count, so with limit 2 the third hasNext sees count == 2 and stops. A limit of 0
    // stops at once.
    if(count == limit || !preceding.hasNext())
    {
      preceding.close();
      preceding = null;
      return false;
    }
    return true;
  }

  @Override
  public BsonDocument next()
      throws MongoSodaException
  {
    count++;
    return preceding.next();
  }
}
