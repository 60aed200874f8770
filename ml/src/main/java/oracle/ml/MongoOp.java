package oracle.ml;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bson.ByteBuf;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

/**
 * A wire message the server sends: its bytes, header included.
 */
public abstract class MongoOp
{
  public static final int OP_REPLY = 1;
  public static final int OP_QUERY = 2004;
  public static final int OP_MSG = 2013;

  private byte[] bytes = null;

  /** Writes the message of a response. */
  abstract void fill(MongoResponse response, MongoContext ctx, int requestId, int responseTo)
    throws MongoSodaException;

  /** Starts a message with its header (the length is set by finish). */
  BasicOutputBuffer start(int requestId, int responseTo, int opCode)
  {
    BasicOutputBuffer out = new BasicOutputBuffer();
    // Placeholder for the total length, which finish patches once the whole message is written.
    out.writeInt32(0);
    out.writeInt32(requestId);
    out.writeInt32(responseTo);
    out.writeInt32(opCode);
    return out;
  }

  void finish(BasicOutputBuffer out)
  {
    bytes = out.toByteArray();
    // The length counts the 16-byte header too, e.g. header 16 + flags 4 + kind 1 + a 22-byte
    // document gives 43. It is written little-endian, as the wire format requires.
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(0, bytes.length);
  }

  static void writeDocument(BasicOutputBuffer out, RawBsonDocument doc)
  {
    ByteBuf buf = doc.getByteBuffer();
    // Copies only position..remaining, so a document backed by a larger array writes just its own
    // bytes.
    out.writeBytes(buf.array(), buf.position(), buf.remaining());
  }

  /** @return the size of the message in bytes */
  public int size()
  {
    return bytes == null ? 0 : bytes.length;
  }

  /** @return the message, to be written */
  public ByteBuffer toByteBuffer()
  {
    return ByteBuffer.wrap(bytes);
  }
}
