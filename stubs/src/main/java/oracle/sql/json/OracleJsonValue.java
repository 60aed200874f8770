// Stand-in for Oracle's JDBC JSON library (oracle.sql.json): a JSON value (over a jakarta.json value).
package oracle.sql.json;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

public class OracleJsonValue {
  /** The kinds of value; every JSON text number is a DECIMAL. */
  public enum OracleJsonType { NULL, TRUE, FALSE, STRING, DECIMAL, ARRAY, OBJECT }

  final JsonValue value;

  OracleJsonValue(JsonValue value) {
    this.value = value;
  }

  static OracleJsonValue of(JsonValue value) {
    switch (value.getValueType()) {
    case OBJECT:
      return new OracleJsonObject((JsonObject) value);
    case NUMBER:
      return new OracleJsonNumber(value);
    default:
      return new OracleJsonValue(value);
    }
  }

  public OracleJsonType getOracleJsonType() {
    JsonValue.ValueType type = value.getValueType();
    return type == JsonValue.ValueType.NUMBER ? OracleJsonType.DECIMAL : OracleJsonType.valueOf(type.name());
  }

  public OracleJsonObject asJsonObject() {
    return (OracleJsonObject) this;
  }

  public OracleJsonNumber asJsonNumber() {
    return (OracleJsonNumber) this;
  }

  @Override
  public String toString() {
    return value.toString();
  }
}
