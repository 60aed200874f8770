// Stand-in for Oracle's JDBC JSON library (oracle.sql.json): a JSON object.
package oracle.sql.json;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

public class OracleJsonObject extends OracleJsonValue {
  OracleJsonObject(JsonObject value) {
    super(value);
  }

  /** The member's value, or null when there is no such member. */
  public OracleJsonValue get(String key) {
    JsonValue member = ((JsonObject) value).get(key);
    return member == null ? null : of(member);
  }
}
