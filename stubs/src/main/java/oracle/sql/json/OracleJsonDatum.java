// Stand-in for Oracle's JDBC JSON library (oracle.sql.json): the bytes of a JSON column value (here its UTF-8 JSON text).
package oracle.sql.json;

public class OracleJsonDatum {
  private final byte[] bytes;

  public OracleJsonDatum(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] shareBytes() {
    return bytes;
  }
}
