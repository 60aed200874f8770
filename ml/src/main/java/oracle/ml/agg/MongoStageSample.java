/*
 * Returns a random sample of at most size upstream documents in random order, using reservoir
 * sampling over the whole input.
 */
package oracle.ml.agg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageSample extends PipelineStage {
  long size;
  ArrayList<BsonDocument> docs;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonValue val = stageVal.isDocument() ? stageVal.asDocument().get("size") : null;
    if (val == null || !val.isNumber() || val.asNumber().doubleValue() < 0) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$sample",
        (val == null ? stageVal : val).getBsonType().toString());
    }
    // Fractional sizes are truncated, so 2.7 keeps 2 documents.
    size = val.asNumber().longValue();
  }

  @Override
  public boolean hasNext() throws MongoSodaException {
    if (preceding != null) {
      // reservoir sampling: keeps at most size documents
      docs = new ArrayList<BsonDocument>();
      long count = 0;
      while (preceding.hasNext()) {
        BsonDocument doc = preceding.next();
        // Until the reservoir holds size documents, each one is appended. After that, document
        // number count replaces a random slot with probability size/(count+1); with size 2, the
        // third document draws 0..2 and is dropped on 2.
        long idx = (count < size) ? count : ThreadLocalRandom.current().nextLong(count + 1);
        if (idx < docs.size()) {
          docs.set((int) idx, doc);
        } else if (idx < size) {
          docs.add(doc);
        }
        count++;
      }
      preceding.close();
      preceding = null;
      // Slots fill in input order, so shuffling removes that order before next pops from the end.
      Collections.shuffle(docs);
    }
    return (docs != null && !docs.isEmpty());
  }

  @Override
  public BsonDocument next() throws MongoSodaException {
    return (docs.remove(docs.size() - 1));
  }
  

}
