/*
 * Accumulators for group-style aggregation. getAccumulator maps a type code to one of the private
 * implementations and stores the code in subType, which clone uses to build a new empty
 * accumulator of the same kind, not a copy of its state. Values arrive through addValue, getResult
 * reads the outcome, and reset empties the accumulator for reuse. The numeric kinds skip
 * non-number values and share the inherited result field, while the others keep their own state.
 */
package oracle.ml.agg;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;
import java.util.PriorityQueue;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNumber;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

public abstract class MongoAccumulator
{
    public final static int  AVG_VAL = 0;
    public final static int  MAX_VAL = 1;
    public final static int  MIN_VAL = 2;
    public final static int STDDEV_POP = 3;
    public final static int STDDEV_SAMP = 4;
    public final static int  SUM_VAL = 5;
    public final static int ADDTOSET = 6;
    public final static int COUNT = 7;
    public final static int FIRST_VAL = 8;
    public final static int LAST_VAL = 9;
    public final static int MERGE_OBJECTS = 10;
    public final static int PUSH_VAL = 11;
    /**
     * Sum reported when no number was added.
     */
    public final static BsonNumber BSON_ZERO = new BsonInt32(0);
    
    
    int subType;
    BsonNumber result;
    
    abstract public void addValue(BsonValue val);
    abstract public BsonValue getResult();
    abstract public void reset();
    
    /**
     * Builds a new, empty accumulator from subType; an unknown code yields null instead of an
     * exception.
     */
    public MongoAccumulator clone()
    {
        try
        {
            return getAccumulator(subType);
        }
        catch (MongoSodaException e)
        {
            return null;
        }
    }
    
    public static MongoAccumulator getAccumulator(int stype)
        throws MongoSodaException
    {
        MongoAccumulator accumulator = null;
        // Codes with no case, such as negatives or codes above 11, fall through and raise "Invalid
        // accumulator".
        switch (stype)
        {
        case AVG_VAL:
             accumulator = new AvgSum(true);
            break;
        case MAX_VAL:
            accumulator = new MinMax(true);
            break;
        case MIN_VAL:
            accumulator = new MinMax(false);
            break;
        case SUM_VAL:
            accumulator = new AvgSum(false);
            break;
        case STDDEV_POP:
            accumulator = new StdDev(false);
            break;
        case STDDEV_SAMP:
            accumulator = new StdDev(true);
            break;
        case ADDTOSET:
            accumulator = new AddtoSet() ;
            break;
            
        case COUNT:
            accumulator = new Count() ;
            break;
        case FIRST_VAL:
            accumulator = new FirstLast(true);
            break;
        case LAST_VAL:
            accumulator = new FirstLast(false);
            break;
        case MERGE_OBJECTS:
            accumulator = new MergeObjects();
            break;
        case PUSH_VAL:
            accumulator = new PushValue();
            break;

        }
        if (accumulator == null)
        {
            
            throw new MongoSodaException("Invalid accumulator");
        }
        accumulator.subType = stype;
        return accumulator;
    }
    
    /**
     * Sums numbers; for AVG_VAL it divides the sum by how many numbers were added.
     */
    private static class AvgSum extends MongoAccumulator
    {
        private boolean average = false;
        private long count = 0;
        
        private AvgSum(boolean avg)
        {
            average = avg;
        }
        
        @Override
        public void addValue(BsonValue val)
        {
            if (!(val instanceof BsonNumber))
                return;
            // The first number becomes the running sum and later ones are added through
            // BsonJsonUtils.arith, so the result's numeric type is whatever that helper returns;
            // count grows only for numbers.
            if (result == null)
                result = (BsonNumber)val;
            else
                result = (BsonNumber)BsonJsonUtils.arith(result, val, false);
            count++;
        }
        
        @Override
        public BsonValue getResult()
        {
            // With no numbers, average gives BSON null and sum gives int32 zero.
            if (result == null)
                return average ? MongoExpression.BSON_NULL : BSON_ZERO;
            else if (average)
            {
                if (result.isDecimal128())
                {
                    // Non-finite decimals are returned as the average unchanged; finite ones are
                    // divided at Decimal128 precision.
                    if (!result.asDecimal128().getValue().isFinite())
                        return result;
                    BigDecimal dval = result.asDecimal128().getValue().bigDecimalValue();
                    dval = dval.divide(new BigDecimal(count), MathContext.DECIMAL128);
                    return new BsonDecimal128(new Decimal128(dval));
                }
                else if (result.isDouble())
                {
                    double val = result.asDouble().getValue();
                    val /= count;
                    return new BsonDouble(val);
                }
                else
                {
                    // Integer sums keep an integer result only when division is exact. Example:
                    // sum 6 over 3 gives int32 2; sum 7 over 2 gives 3, and since 3*2 != 7 the
                    // result is double 3.5.
                    long lv = result.asNumber().longValue();
                    long val = lv/count;
                    if (val*count == lv)
                    {
                        // The strict bounds send exactly Integer.MAX_VALUE or Integer.MIN_VALUE to
                        // int64.
                        if (val < Integer.MAX_VALUE && 
                            val > Integer.MIN_VALUE)
                            return new BsonInt32((int)val);
                        return new BsonInt64(val);
                    }
                    return new BsonDouble(lv * 1.0/count);
                }
            }
            else
                return result;
        }

        @Override
        public void reset()
        {
            result = null;
            count = 0;
        }
        
    }
    
    /**
     * Keeps a running mean and sum of squared deviations in double, so decimal and long inputs are
     * reduced to double precision.
     */
    private static class StdDev extends MongoAccumulator
    {
        private boolean sample;
        private long count = 0;
        private double mean = 0, m2 = 0; // running mean and sum of squared deviations

        private StdDev(boolean samp)
        {
            sample = samp;
        }

        @Override
        public void addValue(BsonValue val)
        {
            if (!(val instanceof BsonNumber))
                return;
            // Welford update. Example: adding 2 gives mean 2, m2 0; adding 4 gives delta 2, mean
            // 3, m2 2, so population deviation is sqrt(2/2) = 1 and sample deviation is sqrt(2/1)
            // ≈ 1.414.
            double x = ((BsonNumber)val).doubleValue();
            double delta = x - mean;
            mean += delta / ++count;
            m2 += delta * (x - mean);
        }

        @Override
        public BsonValue getResult()
        {
            // Sample deviation divides by count minus one and needs at least two numbers; with
            // fewer, or with none for population, the result is BSON null.
            long n = sample ? count - 1 : count;
            if (n <= 0)
                return MongoExpression.BSON_NULL;
            return new BsonDouble(Math.sqrt(m2 / n));
        }

        @Override
        public void reset()
        {
            count = 0;
            mean = 0;
            m2 = 0;
        }
    }

    private static class MinMax extends MongoAccumulator
    {
        boolean isMax = false;
        private MinMax(boolean max)
        {
            isMax = max;
        }
        
        @Override
        public void addValue(BsonValue val)
        {
            if (!(val instanceof BsonNumber))
                return;
            // On a tie the earlier value is kept, so the first of several equal numbers is
            // returned.
            if (result == null)
                result = (BsonNumber)val;
            else if (isMax)
            {
                result = BsonJsonUtils.compareTo(result, val) >= 0?result:(BsonNumber)val;
            }
            else
                result = BsonJsonUtils.compareTo(result, val) <= 0?result:(BsonNumber)val;
        }

        @Override
        public BsonValue getResult()
        {
            // No numbers gives BSON null.
            return result == null ? MongoExpression.BSON_NULL : result;
        }
        
        @Override
        public void reset()
        {
            result = null;
        }
    }
    
    private static class AddtoSet extends MongoAccumulator
    {
        /**
         * Every value, numeric or not, is queued under the BSON comparator; getResult sorts and
         * removes duplicates.
         */
        private BsonArray result = new BsonArray();
        private PriorityQueue<BsonValue> queue = 
                new PriorityQueue<BsonValue>(100, BsonJsonUtils.getBsonComparator(null));
        
        @Override
        public void addValue(BsonValue val)
        {
            queue.add(val);
        }

        @Override
        public BsonValue getResult()
        {

            BsonValue value = null;
            // The queue is copied, not drained, so getResult can be called again and more values
            // added afterwards.
            result = new BsonArray();
            // poll a copy so values come out in sorted order and duplicates are adjacent
            PriorityQueue<BsonValue> sorted = new PriorityQueue<BsonValue>(queue);
            while (!sorted.isEmpty())
            {
                BsonValue val = sorted.poll();
                // A value is kept only if it compares unequal to the last one kept. Example:
                // queued 3, 1, 3 poll as 1, 3, 3 and give [1, 3].
                if (value == null || BsonJsonUtils.compareTo(value, val)!=0)
                {
                    result.add(val);
                    value = val;
                }
            }
            return result;
        }
        
        @Override
        public  void reset()
        {
            result = new BsonArray();
            queue = new PriorityQueue<BsonValue>(100, BsonJsonUtils.getBsonComparator(null));
        }
    }

    private static class FirstLast extends MongoAccumulator
    {
        private BsonValue result = null;
        private boolean first;
        
        private FirstLast(boolean first)
        {
            this.first = first;
        }
        
        @Override
        public void addValue(BsonValue val)
        {
            // first keeps the earliest non-null value; last overwrites on every call, even with a
            // Java null, which getResult reports as BSON null.
            if (first)
                result = result == null?val:result;
            else
                result = val;
        }

        @Override
        public BsonValue getResult()
        {
            if (result == null) //return BsonNull
                return MongoExpression.BSON_NULL;
            return result;
        }
         
        @Override
        public void reset()
        {
            result = null;
        }
    }
    
    private static class MergeObjects extends MongoAccumulator
    {
        private BsonDocument result = new BsonDocument();        
        
        @Override
        public void addValue(BsonValue val)
        {
            // Non-document values are skipped; later keys overwrite earlier ones, e.g. {a:1} then
            // {a:2, b:3} gives {a:2, b:3}.
            if (!val.isDocument())
                return;
            for (Map.Entry<String, BsonValue> entry : val.asDocument().entrySet())
            {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public BsonValue getResult()
        {
            return result;
        }
        
        @Override
        public void reset()
        {
            result = new BsonDocument();
        }
    }
    
    private static class PushValue extends MongoAccumulator
    {
        BsonArray array = new BsonArray();
        @Override
        public void addValue(BsonValue val)
        {
            // Only Java null is skipped; BSON null values are still appended.
            if (val != null)
                array.add(val);
        }

        @Override
        public BsonValue getResult()
        {
            return array;
        }
        
        @Override
        public void reset()
        {
            array = new BsonArray();
        }
    }
    
    private static class Count extends MongoAccumulator
    {
        long count = 0;
        
        @Override
        public void addValue(BsonValue val)
        {
            // Counts every call whatever the value, including non-numbers and nulls.
            count++;
        }

        @Override
        public BsonValue getResult()
        {

            // Counts below Integer.MAX_VALUE are int32; larger ones become int64.
            if (count < Integer.MAX_VALUE && count >= Integer.MIN_VALUE)
            {
                return new BsonInt32((int)count);
            }
            return new BsonInt64(count);
        }
        
        @Override
        public void reset()
        {
            count = 0;
        }
    }

}
