/*
 * Groups the preceding stage's documents by an _id expression and accumulates one output value per
 * field. init removes _id from the stage document, so each remaining entry must be an {operator:
 * expression} pair that becomes an accumulator prototype and an argument expression at the same
 * index. The first hasNext drains the input into a sorted map from group key to cloned
 * accumulators. next then polls the groups in ascending key order and builds {_id: key, field:
 * result, ...} for each.
 */
package oracle.ml.agg;

import java.util.Map;
import java.util.TreeMap;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageGroup
  extends PipelineStage
{
  /**
   * Maps each group key to that group's accumulators. The BSON comparator orders the map and also
   * decides which keys count as equal.
   */
  private TreeMap<BsonValue,MongoAccumulator[]>  groups;
  /**
   * Prototypes only: each new group clones them, so groups never share accumulator state.
   */
  private MongoAccumulator[] accumulators;
  private MongoExpression keyExpr;
  private String fields[];
  private MongoExpression[] expressions;
  private int size;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    if(!stageVal.isDocument())
      throw new  MongoSodaException("Invalid $group stage");

    BsonDocument document = stageVal.asDocument();
    groups = new TreeMap<BsonValue,MongoAccumulator[]>(BsonJsonUtils.getBsonComparator(null));

    BsonValue keyVal = document.remove("_id");
    // A missing or null _id leaves keyExpr null, which puts every document into one group keyed by
    // BSON null.
    keyExpr = (keyVal==null || keyVal.isNull()) ? null : MongoExpression.createExpression(keyVal);

    size = document.size();
    accumulators = new MongoAccumulator[size];
    expressions = new MongoExpression[size];
    fields = new String[size];

    int    idx = 0;

    for(Map.Entry<String,BsonValue> entry : document.entrySet())
    {
      String   key = entry.getKey();

      fields[idx] = key;

      BsonValue value = entry.getValue();

      if(!value.isDocument())
        throw new  MongoSodaException("Invalid $group stage");

      BsonDocument doc = value.asDocument();

      key = doc.getFirstKey();

      // Only the first key of each field's document is read, and an unknown operator fails the
      // whole stage.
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
        throw new  MongoSodaException("Invalid $group stage");
      }
      expressions[idx++] = MongoExpression.createExpression(doc.get(key));
    }
  }

  @Override
  public boolean hasNext() throws MongoSodaException
  {
    if(groups == null)
      groups = new TreeMap<BsonValue,MongoAccumulator[]>(BsonJsonUtils.getBsonComparator(null));

    if(preceding != null)
    {
      while(preceding.hasNext())
      {
        BsonDocument      doc    = preceding.next();
        BsonValue         keyval = (keyExpr == null) ? null : keyExpr.evaluate(context.init(doc));

        // Documents whose key evaluates to null share the BSON-null group.
        if(keyval == null) keyval = MongoExpression.BSON_NULL;

        MongoAccumulator[] accus = groups.get(keyval);

        if(accus == null)
        {
          accus = new MongoAccumulator[size];

          for(int i = 0; i < size; i++)
            accus[i] = accumulators[i].clone();

          groups.put(keyval, accus);
        }

        // Each field's expression is evaluated against the current document. For example, {total:
        // {$sum: "$qty"}} adds each document's qty to its group's sum.
        for(int i = 0; i < size; i++)
          accus[i].addValue(expressions[i].evaluate(context.init(doc)));

      }
      preceding.close();
      preceding = null;
    }

    // Once the input is drained, this only reports whether groups remain, so it can be called
    // repeatedly.
    if(groups.isEmpty())
      return false;

    return true;
  }

  @Override
  public BsonDocument next()
      throws MongoSodaException
  {

    // Removes the smallest remaining key. Callers must see hasNext return true first, because an
    // empty map yields a null entry here.
    Map.Entry<BsonValue, MongoAccumulator[]> entry = groups.pollFirstEntry();
    BsonDocument  doc = new BsonDocument();
    doc.put("_id", entry.getKey());

    MongoAccumulator[] values = entry.getValue();

    for(int i = 0; i < size; i++)
      doc.put(fields[i], values[i].getResult());

    return doc;
  }
}
