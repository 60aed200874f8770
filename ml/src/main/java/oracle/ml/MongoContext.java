package oracle.ml;

import java.io.IOException;

import org.bson.BSONException;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

/**
 * Context of one connection: its tenant and client, the request running
 * (id, access log entry, times) and the response it answers with.
 */
public class MongoContext
{
  /**
   * Shared by every context and also handed out by cursors for empty conversions, so it must never
   * be modified.
   */
  public static final BsonDocument EMPTY_DOCUMENT = new BsonDocument();
  public static final BsonDouble BSON_DOUBLE_ONE = new BsonDouble(1.0);
  private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();

  private final MongoSharedServices shared;
  private final String clientAddress;
  private final MongoStats stats = new MongoStats();
  private final MongoResponse response = new MongoResponse();
  private int requestId = 0;
  private MongoAccessLog.RequestLog requestLog = null;

  public MongoContext(MongoSharedServices shared, String clientAddress)
  {
    this.shared = shared;
    this.clientAddress = clientAddress;
  }

  /** @return the largest message (and reply batch) in bytes */
  public int getMessageLimit()
  {
    return shared.getMongoConfiguration().getMessageLimit();
  }

  public RawBsonDocument encode(BsonDocument doc) throws MongoSodaException
  {
    // A raw document is already encoded and is returned as is.
    if (doc instanceof RawBsonDocument)
      return (RawBsonDocument) doc;
    try
    {
      return new RawBsonDocument(doc, CODEC);
    }
    catch (BSONException e)
    {
      // Encoding failures surface as the protocol's BSON error rather than as BSONException.
      throw MongoSodaException.buildException(MongoMessage.RR_BSON_ERROR, e.getMessage());
    }
  }

  public BsonValue stringToBson(String str)
  {
    return new BsonString(str);
  }

  public MongoStats getStats()
  {
    return stats;
  }

  public String getClientAddress()
  {
    return clientAddress;
  }

  public MongoConnectionManager getConnectionManager()
  {
    return shared.getConnectionManager();
  }

  public int getRequestId()
  {
    return requestId;
  }

  /** @return the access log entry of the running request, or null */
  public MongoAccessLog.RequestLog getRequestLog()
  {
    return requestLog;
  }

  /**
   * The access log entry is null when no access log is configured, so writers going through
   * getRequestLog must check for null.
   */
  public void startRequest(String cmdName, int requestId, int size)
  {
    this.requestId = requestId;
    stats.startRequest();
    MongoAccessLog log = shared.getAccesLog();
    requestLog = (log == null) ? null : log.startRequest(this, cmdName, size);
  }

  /** @param reply the message answered, or null */
  public void endRequest(MongoOp reply)
  {
    // requestLog is cleared so a second endRequest does not write the entry twice.
    stats.stopRequest();
    if (requestLog != null)
      requestLog.endRequest(this, reply);
    requestLog = null;
  }

  /**
   * Writes the reply of a command.
   * @param body the reply document
   * @param msg true for OP_MSG, false for OP_REPLY
   * @param responseTo the request id
   * @return the message
   */
  public MongoOp reply(BsonDocument body, boolean msg, int responseTo) throws MongoSodaException
  {
    // One response object serves every reply of the connection; reset clears the previous message.
    response.reset();
    response.setBody(body);
    if (msg)
      response.setMsgReply();
    MongoOp op = response.isMsgReply() ? response.opMsg : response.opReply;
    op.fill(response, this, shared.getMongoServer().assignReplyId(1), responseTo);
    return op;
  }

  /**
   * Answers a batch of a cursor: {cursor: {id, ns, firstBatch|nextBatch}, ok: 1}.
   * A first batch that leaves documents stores the cursor; an exhausted cursor is closed (id 0).
   */
  public BsonDocument cursorBody(MongoSodaManager manager, MongoCursor cursor, String ns,
                                 int batchSize, boolean first) throws MongoSodaException
  {
    // A getMore waits at most SHORT_WAIT ms, and a cursor busy in another request is reported as
    // not found. A first batch does not lock; unlock in finally releases only a lock this thread
    // holds.
    if (!first && !cursor.getLock(MongoCursor.SHORT_WAIT))
      throw MongoSodaException.buildException(MongoMessage.RR_CURSOR_NOT_FOUND, Long.toString(cursor.getNumber()));
    try
    {
      // Refreshed so the idle timeout counts from this batch.
      cursor.touch(System.currentTimeMillis());
      response.reset();
      response.setNamespace(ns);
      // true means the cursor ran out within this batch.
      if (response.fillFromCursor(cursor, batchSize, this))
      {
        // Cursor id 0 tells the client there are no more batches.
        response.setCursorInfo(0L, 0L);
        // A first batch was never stored, so it is closed directly; a later one is also removed
        // from the manager.
        if (first)
          cursor.close();
        else
          manager.closeCursor(cursor);
      }
      else if (first)
        manager.storeCursor(cursor);
      response.makeCursorBody(true, first);
      return response.getBody();
    }
    catch (IOException e)
    {
      throw new MongoSodaException(e);
    }
    finally
    {
      cursor.unlock();
    }
  }
}
