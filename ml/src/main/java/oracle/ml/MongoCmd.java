package oracle.ml;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Helpers of the command handlers.
 */
public class MongoCmd {

  /**
   * Shorthand, so handlers can write throw buildException(...).
   */
  public static MongoSodaException buildException(MongoMessage msg, Object... params) {
    return MongoSodaException.buildException(msg, params);
  }

  /**
   * Returns the array field of a command document.
   * @param doc command document
   * @param name field name
   * @param required whether a missing field is an error (else null is returned)
   * @param allowEmpty whether an empty array is accepted
   * @param cmdName command name, for messages
   * @return the array, or null if missing and not required
   * @throws MongoSodaException if the field is missing, not an array, or empty
   */
  public static BsonArray getArrayField(BsonDocument doc, String name, boolean required, boolean allowEmpty,
                                        String cmdName) throws MongoSodaException {
    // Checks run in order: presence, type, then emptiness. A field present with a null value is
    // not an array and is rejected.
    BsonValue value = doc.get(name);
    if (value == null) {
      if (required) {
        throw buildException(MongoMessage.RR_MISSING_ARGUMENT, name, cmdName);
      }
      return null;
    }
    if (!value.isArray()) {
      // The message names the field as cmdName.name, for example insert.documents.
      throw buildException(MongoMessage.RR_INVALID_TYPE, cmdName + "." + name, value.getBsonType().toString());
    }
    // Emptiness is only checked when the field is present.
    if (!allowEmpty && value.asArray().isEmpty()) {
      throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, name, cmdName);
    }
    return value.asArray();
  }
}
