/*
 * Expands a document whose field at the path holds an array into one document per element, each
 * with that element in place of the array. hasNext pulls upstream until something must be emitted,
 * holding it in oldDoc and, for arrays, in array and idx. next emits it and clears that state when
 * done. Non-array values pass unchanged, while missing, null or empty values are dropped unless
 * preserveNullAndEmptyArrays is true.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonValue;

// TODO: array index return NULL ?
class MongoStageUnwind extends PipelineStage {
  String[] path;
  String idxName = null;
  boolean nullEmp = false;
  /**
   * This is -1 while no array is being expanded; otherwise it is the index of the element next
   * emits.
   */
  int idx = -1;
  BsonArray array = null;
  BsonDocument oldDoc = null;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (stageVal.isString()) {
      path = stageVal.asString().getValue().split("\\.");
    } else if (stageVal.isDocument() == false) {
      throw new MongoSodaException("Invalid pipeline stage $unwind");
    } else {
      BsonDocument doc = stageVal.asDocument();
      BsonValue val = doc.get("path");
      if (val == null || val.isString() == false) {
        throw new MongoSodaException("Invalid pipeline stage $unwind");
      }
      path = val.asString().getValue().split("\\.");
      // Check more optional parameters
      val = doc.get("includeArrayIndex");
      if (val != null && val.isString()) {
        idxName = val.asString().getValue();
      }
      val = doc.get("preserveNullAndEmptyArrays");
      if (val != null && val.isBoolean()) {
        nullEmp = val.asBoolean().getValue();
      }
    }
    if (path[0].startsWith("$") == false) {
      throw new MongoSodaException("Invalid pipeline stage $unwind");
    }
    // The leading $ is stripped, so $a.b becomes the path a, b.
    path[0] = path[0].substring(1, path[0].length());
  }

  @Override
  public boolean hasNext() throws MongoSodaException {
    // A document or array element from the previous call is still pending.
    if (array != null || oldDoc != null) {
      return (true);
    }

    if (preceding == null) {
      return (false);
    }
    while (preceding.hasNext()) {
      if (array != null || oldDoc != null) {
        break;
      }
      oldDoc = preceding.next();
      // Decode RawBsonDocument
      oldDoc = decode(oldDoc);
      BsonValue val = get(oldDoc, path);
      if (val == null || val.isNull() || (val.isArray() && val.asArray().size() == 0)) {
        if (nullEmp == false) {
          oldDoc = null;
          continue;
        }
        // Preserve empty
        if (val != null && val.isArray()) {
          // When preserved, an empty array field is removed rather than emitted as []; a missing
          // or null value leaves the document as it is.
          replaceValue(oldDoc, path, null);
        }
        break;
      }
      if (val.isArray()) {
        array = val.asArray();
        idx = 0;
      } else {
        break;
      }
      // TODO: { "_id" : 1, "item" : "ABC", "sizes" : "S" }
      //  { "_id" : 2, "item" : "EFG", "sizes" : [ ] }
      // handle 'unwind' : '$sizes.data'
    }
    if (array == null && oldDoc == null) {
      this.preceding.close();
      this.preceding = null;
      return (false);
    }
    return (true);
  }

  @Override
  public BsonDocument next() throws MongoSodaException {
    BsonDocument newDoc = null;
    if (array == null) {
      newDoc = oldDoc;
      oldDoc = null;
      return (newDoc);
    }
    // TODO: Array may not be top level, use Deep clone ?
    BsonValue val = array.get(idx);
    replaceValue(oldDoc, path, val);
    // TODO: Optimization later
    newDoc = oldDoc.clone();
    if (idxName != null) {
      newDoc.put(idxName, new BsonInt64(idx));
    }
    idx++;
    if (idx >= array.size()) {
      array = null;
      oldDoc = null;
      idx = -1;
    }
    return (newDoc);
  }

  // create, replace or remove value
  private void replaceValue(BsonDocument doc, String[] path, BsonValue value) {
    int size = path.length;
    BsonValue val = null;
    for (int i = 0; i < size - 1; i++) {
      val = doc.get(path[i]);
      // A missing or non-document step ends the walk without any change.
      if (val == null || val.isDocument() == false) {
        return;
      }
      doc = val.asDocument();
    }
    if (value == null) {
      doc.remove(path[size - 1]);
    } else {
      doc.put(path[size - 1], value);
    }
  }

  private BsonValue get(BsonDocument doc, String[] path) {
    int size = path.length;
    BsonValue val = null;
    for (int i = 0; i < size; i++) {
      val = doc.get(path[i]);
      if (i == size - 1) {
        return (val);
      }
      // Returns null when a step before the last is missing or not a document, so a.b on {a:5}
      // gives null.
      if (val == null || val.isDocument() == false) {
        return (null);
      }
      doc = val.asDocument();
    }
    return (val);
  }

}
