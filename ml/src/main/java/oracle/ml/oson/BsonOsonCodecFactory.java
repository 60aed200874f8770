package oracle.ml.oson;

import java.nio.charset.StandardCharsets;

import oracle.ml.BsonCodecFactory;

import org.bson.BsonDocument;

/**
 * Transcodes the database's JSON to BSON. The database's binary JSON image is
 * UTF-8 text of MongoDB Extended JSON.
 */
public class BsonOsonCodecFactory extends BsonCodecFactory {

  @Override
  protected BsonDocument decodeImage(byte[] image) {
    // Parsing rebuilds typed values such as $oid or $date from their Extended JSON text.
    return BsonDocument.parse(new String(image, StandardCharsets.UTF_8));
  }
}
