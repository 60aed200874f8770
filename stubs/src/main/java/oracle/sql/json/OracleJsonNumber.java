// Stand-in for Oracle's JDBC JSON library (oracle.sql.json): a JSON number.
package oracle.sql.json;

import jakarta.json.JsonNumber;
import jakarta.json.JsonValue;

public class OracleJsonNumber extends OracleJsonValue {
  OracleJsonNumber(JsonValue value) {
    super(value);
  }

  public long longValue() {
    return ((JsonNumber) value).longValue();
  }
}
