/*
 * Counts every document of the preceding stage and yields one document that maps the configured
 * field name to that count as a 64-bit integer.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonValue;

class MongoStageCount
  extends PipelineStage
{
  String          key;
  BsonDocument    doc = null;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    if(!stageVal.isString())
      throw new  MongoSodaException("Invalid value for stage $count");

    key = stageVal.asString().getValue();
  }

  @Override
  public boolean hasNext() throws MongoSodaException
  {
    // The first call drains and releases the input, so later calls return false.
    if(preceding == null) return false;

    long count = 0;
    while(preceding.hasNext())
    {
      preceding.next();
      count++;
    }
    preceding.close();
    preceding = null;

    doc = new BsonDocument();
    doc.put(key, new BsonInt64(count));

    // An empty input produces no document at all, not a count of zero.
    return count > 0;
  }

  @Override
  public BsonDocument next() throws MongoSodaException
  {
    return doc;
  }
}
