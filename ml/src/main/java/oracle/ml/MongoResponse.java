/*
 * Accumulates one reply to a client command: a body document, a list of result documents, the
 * cursor id and first row number, and a flag that selects one of two reply formats (isMsgReply
 * versus isOPReply). fillFromCursor pulls encoded documents from a cursor into the list.
 * makeCursorBody then moves that list into a "cursor" sub-document of the body. reset clears the
 * per-reply state so the same instance can serve the next reply.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.RawBsonDocument;

public class MongoResponse {

  private final ArrayList<BsonDocument> docs = new ArrayList<BsonDocument>();
  private BsonDocument body = null;
  private String namespace = null;
  private long cursorNum = 0L;
  private long firstRowNum = 0L;
  private boolean msgReply = false;
  
  // Same response object is used for both reply formats.
  final MongoOpReply opReply = new MongoOpReply();
  final MongoOpMsg opMsg = new MongoOpMsg();
    
  /**
   * Clears only the per-reply fields; the opReply and opMsg helpers are kept and reused across
   * replies.
   */
  void reset()
  {
    body = null;
    docs.clear();
    cursorNum = 0L;
    firstRowNum = 0L;
    namespace = null;
    msgReply = false;
  }
  
  void setMsgReply()
  {
    msgReply = true;
  }
  
  void setCursorInfo(long cursorNum, long firstRowNum)
  {
    this.cursorNum = cursorNum;
    this.firstRowNum = firstRowNum;
  }
  
  BsonDocument initBody()
  {
    body = new BsonDocument();
    return body;
  }
  
  List<BsonDocument> getDocs()
  {
    return docs;
  }
  
  void setBody(BsonDocument body)
  {
    this.body = body;
  }
  
  BsonDocument getBody()
  {
    return body;
  }
  
  long getCursorNumber()
  {
    return cursorNum;
  }
  
  long getFirstRowNumber()
  {
    return firstRowNum;
  }
  
  void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }
  
  String getNamespace()
  {
    return namespace;
  }
    
  boolean isMsgReply()
  {
    return msgReply;
  }
  
  boolean isOPReply()
  {
    return !msgReply;
  }

  void addDocument(BsonDocument doc)
  {
    docs.add(doc);
  }

  // Returns true when the cursor is exhausted, false when the batch is full.
  boolean fillFromCursor(MongoCursor cursor, int batchSize, final MongoContext ctx) throws MongoSodaException
  {
    // Cursor id and next row are recorded before the zero-batch early return, so even an empty
    // batch reports where the cursor stands.
    long cursorNum = cursor.getNumber();
    long firstRowNum = cursor.getNextRowNumber();
    setCursorInfo(cursorNum, firstRowNum);
    int size = 0, count = 0, total = 0;
    final int limit = ctx.getMessageLimit();
        
    // A batch size of zero adds nothing and reports the cursor as not exhausted. A negative size
    // never equals count, so only the byte limit or the end of the cursor can end the batch.
    if (batchSize == 0)
    {
      return false;
    }
    
    while (cursor.hasNext())
    {
      RawBsonDocument doc = ctx.encode(cursor.next());
      size = doc.getByteBuffer().limit();
      total += size;
      docs.add(doc);
      ++count;
      if (!cursor.hasNext())
      {
        return true;
      }
      
      // The size check runs after the document is added, so a batch can pass the limit by one
      // document and always holds at least one. Example: with batchSize 2 over five rows, this
      // returns false after row two; over exactly two rows, the hasNext check above returns true
      // first.
      if (count == batchSize || total > limit)
      {
        return false;
      }
    }
    
    return true;
  }
  
  void makeCursorBody(boolean withBatch, boolean isFirstBatch)
  {
    // A default body with ok = 1.0 is built only when none was set or initialized.
    if (this.body == null)
    {
      this.body = new BsonDocument();
      this.body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    BsonDocument cursorDoc = new BsonDocument();
    cursorDoc.append("id", new BsonInt64(cursorNum));
    if (this.namespace != null)
    {
      cursorDoc.append("ns", new BsonString(this.namespace));
    }
    if (withBatch)
    {
      BsonArray arr = new BsonArray(docs);
      String arrname;

      if (isFirstBatch)
      {
        arrname = "firstBatch";
      }
      else
      {
        arrname = "nextBatch";
      }
      cursorDoc.append(arrname, arr);
      // The list is emptied once it is moved into the batch array, so the next fill starts fresh.
      docs.clear();
    }
    // Cursor fields are zeroed after use; a later call without setCursorInfo writes id 0.
    firstRowNum = 0L;
    body.append("cursor", cursorDoc);
    this.cursorNum = 0L;
  }  
}
