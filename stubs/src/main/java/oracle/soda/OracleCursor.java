// Stand-in for Oracle's SODA library (oracle.soda): a cursor over a collection's rows.
package oracle.soda;

import java.io.Closeable;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OracleCursor implements Closeable {
  private final ResultSet rs;
  private OracleDocument next;

  OracleCursor(ResultSet rs) {
    this.rs = rs;
  }

  public boolean hasNext() throws OracleException {
    try {
      if (next == null && rs.next()) {
        next = new OracleDocument(rs.getString(1), rs.getString(2));
      }
      return next != null;
    } catch (SQLException e) {
      throw new OracleException(e);
    }
  }

  /** Returns the next document, or null at the end. */
  public OracleDocument next() throws OracleException {
    OracleDocument doc = hasNext() ? next : null;
    next = null;
    return doc;
  }

  @Override
  public void close() throws IOException {
    try {
      rs.getStatement().close();
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }
}
