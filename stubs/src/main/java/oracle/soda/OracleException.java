// Stand-in for Oracle's SODA library (oracle.soda): SODA's checked exception.
package oracle.soda;

public class OracleException extends Exception {
  private static final long serialVersionUID = 1L;

  public OracleException(Throwable cause) {
    super(cause);
  }

  /** SODA's own error code; the stand-in raises only errors of the database underneath, which have none (-1). */
  public int getErrorCode() {
    return -1;
  }
}
