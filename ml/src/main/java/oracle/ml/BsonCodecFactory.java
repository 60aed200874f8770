package oracle.ml;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;

import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

/**
 * Makes codecs that load a binary image (here BSON bytes) or (Extended) JSON text as a BsonDocument.
 */
public class BsonCodecFactory extends DocumentCodecFactory {

  @Override
  public DocumentCodec<BsonDocument> getCodec() {
    // Every call returns a fresh codec with its own document slot. A codec holds only the last
    // document loaded, and getDocument returns null before any load.
    return new DocumentCodec<BsonDocument>() {
      private BsonDocument doc;

      public void loadImage(byte[] image) {
        doc = decodeImage(image);
      }

      public void loadString(String json) {
        doc = BsonDocument.parse(json);
      }

      public BsonDocument getDocument() {
        return doc;
      }
    };
  }

  /**
   * The raw BSON bytes are decoded into a mutable BsonDocument; subclasses may override this.
   */
  protected BsonDocument decodeImage(byte[] image) {
    return new RawBsonDocument(image).decode(new BsonDocumentCodec());
  }
}
