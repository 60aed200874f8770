// Stand-in for Oracle's SODA library (oracle.soda): SODA over a connection; collections are tables of its current schema.
package oracle.soda;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbc.JdbcConnection;

public class OracleDatabase {
  private final Connection conn;
  /* statement being executed, for cancel() */
  volatile Statement running;

  public OracleDatabase(Connection conn) {
    this.conn = conn;
  }

  Connection getConnection() {
    return conn;
  }

  static String quote(String name) {
    return '"' + name.replace("\"", "\"\"") + '"';
  }

  /** Returns the collection, or null if it does not exist. */
  public OracleCollection openCollection(String name) throws OracleException {
    try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
        + " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = ?")) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getInt(1) > 0 ? new OracleCollection(this, name) : null;
      }
    } catch (SQLException e) {
      throw new OracleException(e);
    }
  }

  /** Creates the collection (a table) if it does not exist, and returns it. */
  public OracleCollection createCollection(String name) throws OracleException {
    try (Statement stmt = conn.createStatement()) {
      stmt.execute("CREATE TABLE IF NOT EXISTS " + quote(name) + " (ID VARCHAR PRIMARY KEY,"
          + " JSON_DOCUMENT JSON, SEQ BIGINT GENERATED ALWAYS AS IDENTITY)");
      return new OracleCollection(this, name);
    } catch (SQLException e) {
      throw new OracleException(e);
    }
  }

  /** Cancels the statement being executed, else what runs on the connection (its H2 session). */
  public boolean cancel() {
    Statement stmt = running;
    try {
      if (stmt == null) {
        conn.unwrap(JdbcConnection.class).getSession().cancel();
      } else {
        stmt.cancel();
      }
      return true;
    } catch (SQLException e) {
      return false;
    }
  }
}
