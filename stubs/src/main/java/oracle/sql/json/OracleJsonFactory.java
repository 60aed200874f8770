// Stand-in for Oracle's JDBC JSON library (oracle.sql.json): reads JSON text into values, handing on to jakarta.json (parsson).
package oracle.sql.json;

import java.io.Reader;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonReader;

public class OracleJsonFactory {
  public OracleJsonValue createJsonTextValue(Reader in) {
    try (JsonReader reader = Json.createReader(in)) {
      return OracleJsonValue.of(reader.readValue());
    } catch (JsonException e) {
      throw new OracleJsonException(e.getMessage(), e);
    }
  }
}
