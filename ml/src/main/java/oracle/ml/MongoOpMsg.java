package oracle.ml;

import org.bson.io.BasicOutputBuffer;

/**
 * OP_MSG: the answer to an OP_MSG, the response's body as its one section.
 */
public class MongoOpMsg extends MongoOp
{
  @Override
  void fill(MongoResponse response, MongoContext ctx, int requestId, int responseTo)
    throws MongoSodaException
  {
    BasicOutputBuffer out = start(requestId, responseTo, OP_MSG);
    out.writeInt32(0); // flagBits
    out.writeByte(0);  // section kind 0: body
    // The body is the only section; the response's document list is not sent in this format.
    writeDocument(out, ctx.encode(response.getBody()));
    finish(out);
  }
}
