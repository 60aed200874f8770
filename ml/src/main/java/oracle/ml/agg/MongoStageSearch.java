/*
 * Ignores its argument and yields no documents: hasNext always returns false and next returns
 * null.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageSearch  extends PipelineStage {

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    
  }

  @Override
  public boolean hasNext() throws MongoSodaException {
    return false;
  }

  @Override
  public BsonDocument next() throws MongoSodaException {
    return null;
  }

}
