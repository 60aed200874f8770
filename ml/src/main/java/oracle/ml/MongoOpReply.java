/*
 * Writes an OP_REPLY: header, zero flags, cursor id, starting row and document count, then each
 * document as raw BSON; a set body is sent as the one document, else the response's document list.
 */
package oracle.ml;

import java.util.Collections;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.io.BasicOutputBuffer;

/**
 * OP_REPLY: the answer to an OP_QUERY, the response's body (or its documents).
 */
public class MongoOpReply extends MongoOp
{
  @Override
  void fill(MongoResponse response, MongoContext ctx, int requestId, int responseTo)
    throws MongoSodaException
  {
    List<BsonDocument> docs = response.getBody() == null ?
      response.getDocs() : Collections.singletonList(response.getBody());
    BasicOutputBuffer out = start(requestId, responseTo, OP_REPLY);
    out.writeInt32(0); // responseFlags
    out.writeInt64(response.getCursorNumber());
    // The starting row is cast to int for its 32-bit field.
    out.writeInt32((int) response.getFirstRowNumber());
    out.writeInt32(docs.size());
    for (BsonDocument doc : docs)
    {
      writeDocument(out, ctx.encode(doc));
    }
    finish(out);
  }
}
