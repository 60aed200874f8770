/*
 * Implements a bucketing stage. init parses the groupBy, boundaries, optional default and output
 * specs into a key expression and per-field accumulator prototypes, and creates one sorted-map
 * entry per boundary. The first hasNext drains the preceding stage. It routes each document to the
 * bucket whose lower boundary is the greatest one not above its key, or else to the default
 * bucket, and feeds each output expression into that bucket's accumulators. Buckets are then
 * emitted in boundary order, skipping empty ones, with the default bucket last.
 */
package oracle.ml.agg;

import java.util.Map;
import java.util.TreeMap;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

class MongoStageBucket
    extends PipelineStage
{
  /**
   * Keyed by boundary value under the BSON comparator. Each array stays all-null until its bucket
   * receives a document, and an all-null array marks the bucket as empty.
   */
  private TreeMap<BsonValue,MongoAccumulator[]>  groups;
  private MongoAccumulator[]  accumulators;
  private MongoExpression keyExpr;
  private BsonArray boundaries;
  private BsonValue defaultKey;
  /**
   * Accumulators for keys outside the boundary range. They exist only when a default is given and
   * are set back to null once emitted.
   */
  private MongoAccumulator[]  defaultGrp;
  private String fields[];
  private MongoExpression[] expressions;
  private int size;

  /**
   * Output buffered by hasNext for next. init's local variable of the same name leaves this field
   * untouched.
   */
  BsonDocument  document;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    if(!stageVal.isDocument())
      throw new  MongoSodaException("Invalid $group stage");

    BsonDocument    document = stageVal.asDocument();

    groups = new TreeMap<BsonValue,MongoAccumulator[]>(BsonJsonUtils.getBsonComparator(null));

    BsonValue keyVal = document.get("groupBy");

    if(keyVal == null || keyVal.isNull())
      throw new MongoSodaException("Invalid stage $bucket");

    keyExpr = MongoExpression.createExpression(keyVal);

    BsonValue value = document.get("boundaries");

    if(value == null || !value.isArray())
      throw new MongoSodaException("Invalid stage $bucket");

    boundaries = value.asArray();

    defaultKey = document.get("default");

    value =  document.get("output");

    // With no output spec, each bucket only counts its documents, as {count: {$sum: 1}}.
    if(value == null)
      value = new BsonDocument("count", new BsonDocument("$sum", new BsonInt32(1)));

    if(!value.isDocument())
      throw new MongoSodaException("Invalid stage $bucket");

    document = value.asDocument();

    size = document.size();
    accumulators = new MongoAccumulator[size];
    expressions = new MongoExpression[size];
    fields = new String[size];

    int    idx = 0;

    for(Map.Entry<String,BsonValue> entry : document.entrySet())
    {
      String key = entry.getKey();

      fields[idx] = key;

      value = entry.getValue();

      if(!value.isDocument())
        throw new MongoSodaException("Invalid $group stage");

      BsonDocument doc = value.asDocument();

      key = doc.getFirstKey();

      // Only the first operator of each output field's document is read, and its argument becomes
      // the field's expression at the same index.
      switch(key)
      {
      case "$addToSet":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.ADDTOSET);
        break;
      case "$avg":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.AVG_VAL);
        break;
      case "$first":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.FIRST_VAL);
        break;
      case "$last":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.LAST_VAL);
        break;
      case "$max":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.MAX_VAL);
        break;
      case "$mergeObjects":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.MERGE_OBJECTS);
        break;
      case "$min":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.MIN_VAL);
        break;
      case "$push":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.PUSH_VAL);
        break;
      case "$stdDevPop":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.STDDEV_POP);
        break;
      case "$stdDevSamp":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.STDDEV_SAMP);
        break;
      case "$sum":
        accumulators[idx] = MongoAccumulator.getAccumulator(MongoAccumulator.SUM_VAL);
        break;
      default:
        throw new MongoSodaException("Invalid $group stage");
      }
      expressions[idx++] = MongoExpression.createExpression(doc.get(key));
    }

    groups = new TreeMap<BsonValue,MongoAccumulator[]>(BsonJsonUtils.getBsonComparator(null));

    // The last boundary also gets an entry, but keys equal to or above it go to the default, so
    // that entry stays empty and emits nothing.
    for (BsonValue bval : boundaries)
    {
      MongoAccumulator[] accus = new MongoAccumulator[size];
      groups.put(bval, accus);
    }

    if(defaultKey != null)
      defaultGrp = new MongoAccumulator[size];
  }

  @Override
  public boolean hasNext() throws MongoSodaException
  {
    if(preceding != null)
    {
      while(preceding.hasNext())
      {
        BsonDocument      doc    = preceding.next();
        BsonValue         keyval = keyExpr.evaluate(context.init(doc));

        if(keyval == null)
          keyval = MongoExpression.BSON_NULL;

        Map.Entry<BsonValue,MongoAccumulator[]> entry = null;

        // bucket with the greatest lower boundary not above the key
        if(keyval != null && groups.comparator().compare(keyval, boundaries.get(boundaries.size() - 1)) < 0) // below the last (exclusive) boundary
        {
          // Example with boundaries [0, 10, 20]: key 15 lands in bucket 10 and key 0 in bucket 0.
          // A key below 0 gets a null entry here and falls to the default, as does a key of 20 or
          // more.
          entry = groups.floorEntry(keyval);
        }
        MongoAccumulator[] accus = null;

        if(entry == null && defaultKey != null)
        {
          accus = defaultGrp;
        }
        else if(entry != null)
          accus = entry.getValue();

        // Documents outside every bucket are dropped when no default exists.
        if(accus == null)
          continue;

        // Accumulators are cloned from the prototypes lazily, on a bucket's first document.
        if(accus[0] == null)
        {
          for(int i = 0; i < size; i++)
            accus[i] = accumulators[i].clone();
        }

        for(int i = 0; i < size; i++)
          accus[i].addValue(expressions[i].evaluate(context.init(doc)));
      }
      preceding.close();
      preceding = null;
    }
    // Empty buckets make getNext return null, so this loop keeps polling until a document appears
    // or both the map and the default group are used up.
    while((!groups.isEmpty() || defaultGrp != null) && document == null)
      document = getNext();

    if(document != null) return true;
    else
      return false;

  }

  /**
   * Relies on hasNext's loop: when the map is empty, defaultGrp is non-null. Boundary buckets are
   * removed in ascending order. The default bucket is emitted once with defaultKey as _id, and
   * clearing defaultGrp then ends hasNext's loop.
   */
  private BsonDocument getNext()
  {
    BsonDocument      doc = null;

    if(groups.isEmpty())
    {
      if(defaultGrp[0] != null)
      {
        // build doc and return, empty defaultGrp

        doc = new BsonDocument();
        doc.put("_id", defaultKey);

        for(int i = 0; i < size; i++)
          doc.put(fields[i], defaultGrp[i].getResult());
      }

      defaultKey = null;
      defaultGrp = null;
      return doc;
    }

    Map.Entry<BsonValue, MongoAccumulator[]>  entry = groups.pollFirstEntry();
    MongoAccumulator[] values = entry.getValue();

    if(values[0] != null)
    {
      doc = new BsonDocument();
      doc.put("_id", entry.getKey());

      for(int i = 0; i < size; i++)
        doc.put(fields[i], values[i].getResult());
    }
    return doc;
  }

  @Override
  public BsonDocument next() throws MongoSodaException
  {
    // Returns the document buffered by hasNext and clears it, so calling next without a prior
    // hasNext returns null.
    BsonDocument d = document;

    document = null;

    return d;
  }

}
