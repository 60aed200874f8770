// Stand-in for Oracle's SODA library (oracle.soda): a collection, kept as a table (key, JSON content, insertion sequence).
package oracle.soda;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class OracleCollection {
  private static final int H2_DUPLICATE_KEY = 23505;
  private static final int ORA_UNIQUE_CONSTRAINT = 1;

  private final OracleDatabase db;
  private final String table;

  OracleCollection(OracleDatabase db, String name) {
    this.db = db;
    this.table = OracleDatabase.quote(name);
  }

  public void insert(OracleDocument doc) throws OracleException {
    try (PreparedStatement ps = db.getConnection().prepareStatement(
        "INSERT INTO " + table + " (ID, JSON_DOCUMENT) VALUES (?, ? FORMAT JSON)")) {
      ps.setString(1, doc.getKey());
      ps.setString(2, doc.getContentAsString());
      db.running = ps;
      ps.executeUpdate();
    } catch (SQLException e) {
      // the database stand-in reports a duplicate key as Oracle does (ORA-00001)
      if (e.getErrorCode() == H2_DUPLICATE_KEY) {
        e = new SQLException(e.getMessage(), e.getSQLState(), ORA_UNIQUE_CONSTRAINT, e);
      }
      throw new OracleException(e);
    } finally {
      db.running = null;
    }
  }

  /** Opens a cursor over all documents in insertion order. */
  public OracleCursor find() throws OracleException {
    try {
      PreparedStatement ps = db.getConnection().prepareStatement(
          "SELECT ID, JSON_DOCUMENT FROM " + table + " ORDER BY SEQ");
      db.running = ps;
      return new OracleCursor(ps.executeQuery());
    } catch (SQLException e) {
      throw new OracleException(e);
    } finally {
      db.running = null;
    }
  }
}
