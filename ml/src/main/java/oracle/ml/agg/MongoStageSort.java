/*
 * Buffers every upstream document, then returns them smallest first in the order of the sort
 * specification.
 */
package oracle.ml.agg;

import java.util.TreeMap;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoContext;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageSort extends PipelineStage {
  private long limit = Long.MAX_VALUE;
  MongoContext context;
  private static int RATE = 100;
  private TreeMap<BsonValue, BsonDocument> queue;
  BsonJsonUtils.BsonComparator<BsonValue> sortComparator;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    sortComparator = new BsonJsonUtils.BsonComparator<BsonValue>(stageVal);
    // Because the comparator never reports equality, key lookups cannot succeed; the map is only
    // filled with put and drained with pollFirstEntry.
    queue = new TreeMap<BsonValue, BsonDocument>((a, b) -> sortComparator.compare(a, b) < 0 ? -1 : 1); // never 0: equal keys keep every document
  }

  void setLimitContext(long limit, MongoContext ctx) {
    this.limit = limit;
    this.context = ctx;
  }

  // Release allocated memory
  @Override
  public void close() throws MongoSodaException {
    queue = null;
    if (preceding != null) {
      preceding.close();
    }
    preceding = null;
  }

  @Override
  public boolean hasNext() throws MongoSodaException {
    if (preceding == null || queue == null) {
      return (false);
    }
    while (preceding.hasNext()) {
      BsonDocument doc = preceding.next();
      // Each document is its own key, so the comparator ranks whole documents.
      queue.put(doc, doc);
    }
    return (!queue.isEmpty());
  }

  @Override
  public BsonDocument next() throws MongoSodaException {
    // Each call removes the smallest remaining document; dropping the map once it is empty makes
    // hasNext return false.
    BsonDocument doc = queue.pollFirstEntry().getValue();
    if (queue.isEmpty()) {
      queue = null; // GC
    }
    return (doc);
  }
}
