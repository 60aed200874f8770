/*
 * Removes one or more dotted field paths from every document passing through. It descends into
 * arrays, so votes.user removes user from each array element.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageUnset  extends PipelineStage {
  String[][] fields;

  // {_id: 0, judge:0 , "votes.user":0} and field comments from
  // { x:1, comments: [ {title: [ 1, 2], user:1}, 2, 3 ]}

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (stageVal.isString()) {
      String str = stageVal.asString().getValue();
      fields = new String[1][];
      // A single string is one path, split into segments that are walked one level at a time.
      fields[0] = str.split("\\.");
      return;
    }
    if (stageVal.isArray()) {
      BsonArray array = stageVal.asArray();
      int size = array.size();
      fields = new String[size][];
      int i = 0;
      for (BsonValue val : array) {
        if (val.isString() == false) {
          throw new MongoSodaException("Invalid stage $remove");
        }
        // Every array entry must be a string, otherwise the whole stage is rejected.
        fields[i++] = val.asString().getValue().split("\\.");
      }
      return;
    }
    throw new MongoSodaException("Invalid stage $remove");
  }

  @Override
  public boolean hasNext() throws MongoSodaException {
    if (preceding == null || preceding.hasNext() == false) {
      return (false);
    }
    return (true);
  }

  @Override
  public BsonDocument next() throws MongoSodaException {
    BsonDocument doc = preceding.next();
    // Raw input is copied into a mutable document before any field is removed.
    doc = decode(doc);
    for (int i = 0; i < fields.length; i++) {
      String[] path = fields[i];
      removeField(path, 0, doc);
    }
    return (doc);
  }

  private void removeField(String[] path, int idx, BsonValue parent) {
    if (parent == null) {
      return;
    }
    // Each element receives the same segment index, so an array level does not consume a path
    // segment.
    if (parent.isArray()) {
      BsonArray array = parent.asArray();
      for (BsonValue val : array) {
        removeField(path, idx, val);
      }
    }
    String key = path[idx];
    if (parent.isDocument()) {
      BsonDocument doc = parent.asDocument();
      BsonValue value = doc.get(key);
      idx++;
      // Only the last segment deletes. A missing key or a scalar on the way ends the walk, so a.b
      // on {a:5} changes nothing.
      if (idx == path.length) {
        doc.remove(key);
        return;
      }
      removeField(path, idx, value);
    }
  }

}
