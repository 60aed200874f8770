/*
 * Drops the first skip upstream documents and passes the rest through unchanged.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageSkip extends PipelineStage {
  long skip;
  long count;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (!stageVal.isNumber()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$skip",
        stageVal.getBsonType().toString());
    }
    skip = stageVal.asNumber().longValue();
    count = 0;
  }

  @Override
  public boolean hasNext() throws MongoSodaException {
    if (this.preceding == null) {
      return (false);
    }
    for (;;) {
      if (this.preceding.hasNext()) {
        // count persists across calls, so once skip documents are dropped every later one passes
        // straight through; a negative skip never matches, so everything is dropped.
        if (this.skip == count) {
          return (true);
        }
        this.preceding.next();
        count++;
      } else {
        // Upstream is closed and released once it runs dry, so later calls return false at once.
        this.preceding.close();
        this.preceding = null;
        return (false);
      }
    }
  }

  @Override
  public BsonDocument next() throws MongoSodaException {
    return (preceding.next());
  }

}
