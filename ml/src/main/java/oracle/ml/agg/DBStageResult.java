/*
 * Pipeline stage that yields an optional preset document first and then every document of an
 * optional cursor; it takes no stage specification, so init ignores its argument.
 */
package oracle.ml.agg;

import java.io.IOException;

import oracle.ml.MongoCursor;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class DBStageResult extends PipelineStage
{
    MongoCursor cursor;
    BsonDocument doc;

    public void setCursor(MongoCursor cursor)
        throws MongoSodaException
    {
        this.cursor = cursor;
    }
    
    @Override
    void init(BsonValue val)
        throws MongoSodaException
    {
        // do nothing
        return;
    }
    
    void setResult(BsonDocument result)
    {
        this.doc = result;
    }
    @Override
    public boolean hasNext()
        throws MongoSodaException
    {
        // The cursor is closed and dropped as soon as it reports no more documents, so exhausting
        // the stage releases it without waiting for close.
        if (doc != null)
            return true;
        
        if (cursor != null && cursor.hasNext())
            return true;
        else if (cursor != null)
        {
            try
            {
                cursor.close();
            }
            catch (IOException e)
            {
                throw new MongoSodaException(e);
            }
            cursor = null;
        }
        return false;
    }
    @Override
    public BsonDocument next()
        throws MongoSodaException
    {
        // The preset document is handed out once and cleared; null is returned when neither source
        // has data.
        if (doc != null)
        {
            BsonDocument current = doc;
            doc = null;
            return current;
        }
            
        if (cursor != null)
        {
            try
            {
                return cursor.next();
            }
            catch (Exception e)
            {
                throw new MongoSodaException(e);
            }
        }
        return null;
    }
    @Override
    public void close()
        throws MongoSodaException
    {
        doc = null;
        if (cursor != null)
        {
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {
                // The field is nulled before rethrowing so a later close does not retry the failed
                // cursor.
                cursor = null;
                throw new MongoSodaException(e);
            }
            cursor = null;
        }
    }
}
