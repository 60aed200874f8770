/*
 * Base of a pull-style aggregation pipeline: each stage keeps the stage before it in preceding and
 * produces documents by calling that stage's hasNext and next. Documents therefore flow from the
 * first stage to the last on demand. createStage builds a stage from its operator name, runs init
 * on the operator's argument and then links the stage upstream. close walks upstream, and decode
 * gives stages a mutable copy of raw BSON input.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoContext;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExprContext;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;

public abstract class PipelineStage {
  PipelineStage preceding;
  BsonString countName; // $count
  
  protected MongoExprContext context = new MongoExprContext();
  
  abstract void init(BsonValue stageVal) throws MongoSodaException;
  
  public abstract boolean hasNext() throws MongoSodaException;

  public abstract BsonDocument next() throws MongoSodaException;
  
  public void setPreceding(PipelineStage last) {
    this.preceding = last;
  }
  
  /**
   * Does nothing here; subclasses may override it.
   */
  void evaluate(MongoContext context) throws MongoSodaException {
  }
  
  public void close() throws MongoSodaException {
    if(preceding!=null) {
      preceding.close(); // Recursive close to upstream
    }
  }
  
  public static PipelineStage createStage(String name,BsonValue stageVal,
      PipelineStage laststage) throws MongoSodaException {
    PipelineStage newstage = null;

    switch (name) {
    case "$sql":
      newstage = new MongoStageSQL();
      break;
    case "$addFields":
    case "$set":
      newstage = new MongoStageAddFields();
      break;
    case "$bucket":
      newstage = new MongoStageBucket();
      break;
    case "$count":
      newstage = new MongoStageCount();
      break;
    case "$group":
      newstage = new MongoStageGroup();
      break;
    case "$indexStats":
      newstage = new MongoStageIndexStats();
      break;
    case "$limit":
      newstage = new MongoStageLimit();
      break;
    case "$match":
      newstage = new MongoStageMatch();
      break;
    case "$project":
      newstage = new MongoStageProject();
      break;
    case "$redact":
      newstage = new MongoStageRedact();
      break;
    case "$unset":
      newstage = new MongoStageUnset();
      break;
    case "$replaceRoot":
    case "$replaceWith":
      // $replaceWith takes the new root directly, so it is wrapped as {newRoot: value} to reuse
      // the $replaceRoot stage.
      if (name.equals("$replaceWith")) stageVal = new BsonDocument("newRoot", stageVal);
      newstage = new MongoStageReplaceRoot();
      break;
    case "$sample":
      newstage = new MongoStageSample();
      break;
    case "$skip":
      newstage = new MongoStageSkip();
      break;
    case "$sort":
      newstage = new MongoStageSort();
      break;
    case "$unwind":
      newstage = new MongoStageUnwind();
      break;

    default:
    }

    if (newstage != null) {
      // init runs before linking, so an invalid argument throws before the stage is attached to
      // laststage.
      newstage.init(stageVal);
      newstage.setPreceding(laststage);
      return(newstage);
    }
    // Names the switch does not match fall through to here, and the message carries the name.
    throw new MongoSodaException("Aggregate stage "+name+" not supported");
  }
  
  protected BsonDocument decode(BsonDocument rawdoc)
      throws MongoSodaException {
    if (rawdoc == null) {
      return(rawdoc);
    }
    // Non-raw documents are returned as the same instance, so callers then change the upstream
    // document directly.
    if ((rawdoc instanceof RawBsonDocument)==false) {
      return(rawdoc);
    }
    try {
      // RawBsonDocument cannot be modified, so its entries are copied one by one into a new
      // document; a BsonInvalidOperationException raised while copying is wrapped.
      BsonDocument doc = new BsonDocument();
      for (Map.Entry<String, BsonValue> e : rawdoc.entrySet()) {
        doc.append(e.getKey(), e.getValue());

      }
      return(doc);
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }
}
