/*
 * Pipeline stage that adds or overwrites fields in each document from the preceding stage. init
 * turns each top-level key of the stage document into a dot-split path paired with a compiled
 * expression. next evaluates these against the incoming document and writes the values into a
 * decoded copy, descending through nested documents and arrays.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageAddFields extends MongoStageProject
{
    String [][] fields;
    MongoExpression []exprs;
    
    @Override
    void init(BsonValue stageVal)
        throws MongoSodaException
    {
        // An empty or non-document specification is rejected, with $set named in the error.
        if (!stageVal.isDocument() || stageVal.asDocument().size() == 0)
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE,
                    "$set", stageVal.getBsonType().toString());
        
        BsonDocument selector = stageVal.asDocument();
        int size = selector.size();
        fields = new String[size][];
        exprs = new MongoExpression[size];
        int i = 0;
        for (Map.Entry<String, BsonValue> qvpair : selector.entrySet())
        {
            String key = qvpair.getKey();
            // Paths and expressions sit in parallel arrays in the order of the stage document's
            // keys, which is the order fields are applied.
            fields[i] = key.split("\\.");
            BsonValue val = qvpair.getValue();
            exprs[i] = MongoExpression.createExpression(val);
            i++;
        }
    }
    
    @Override
    public boolean hasNext()
        throws MongoSodaException
    {
        if (preceding != null && preceding.hasNext())
            return true;
        return false;
    }

    @Override
    public BsonDocument next()
        throws MongoSodaException
    {
        if (preceding == null)
            return null;
        
        BsonDocument doc = preceding.next();
        if (doc == null)
            return null;
        
        BsonDocument newdoc = decode(doc.clone());
        // The context holds the original document, so every expression sees input values, not ones
        // written by earlier fields.
        this.context.init(doc);
        for (int i = 0; i < fields.length; i++)
        {
            String [] path = fields[i];
            addField(path, 0, newdoc, exprs[i]);
        }
        return newdoc;
    }
    
    private BsonValue addField(String[] path, int step, BsonValue parent, MongoExpression expr)
        throws MongoSodaException
    {
        // An array applies the same step to each element; an element is replaced only by a
        // non-null result.
        if (parent.isArray())
        {
            BsonArray array = parent.asArray();
            for (int i = 0; i < array.size(); i++)
            {
                BsonValue val = addField(path, step, array.get(i), expr);
                if (val != null && !val.isNull())
                    array.set(i, val);
            }
            return array;
        }

        // A path already fully consumed returns the evaluated value itself.
        if (step >= path.length)
            return expr.evaluate(context);
        String key = path[step];
        BsonDocument doc = parent.asDocument();
        BsonValue value = doc.get(key);

        // A nested document or array with steps remaining is entered; for path a.y on a =
        // [{x:1},{x:2}], each element gets y.
        if (value != null && step < path.length - 1 &&
            (value.isArray() || value.isDocument()))
        {
            step++;
            value = addField(path, step, value, expr);
            if (!value.isNull())
                doc.put(key, value);
            return doc;
        }
        else if (step == path.length - 1)
        {
            // At the last step a null or BSON null result leaves the field untouched, so an
            // existing value stays.
            value = expr.evaluate(context);
            if (value != null && !value.isNull())
                doc.put(key, value);
            return doc;
        }
        // A missing or scalar value on the way is replaced by a new document. Example: path a.b.c
        // on {a: 5} yields {a: {b: {c: value}}}.
        BsonDocument newdoc = new BsonDocument();
        doc.put(key, newdoc);
        step++;
        addField(path, step, newdoc, expr);
        return doc;
        
    }
    
}
