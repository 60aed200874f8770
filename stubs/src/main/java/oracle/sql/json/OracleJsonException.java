// Stand-in for Oracle's JDBC JSON library (oracle.sql.json): an error reading JSON.
package oracle.sql.json;

public class OracleJsonException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public OracleJsonException(String message, Throwable cause) {
    super(message, cause);
  }
}
