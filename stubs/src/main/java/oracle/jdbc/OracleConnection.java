// Stand-in for Oracle's JDBC driver (oracle.jdbc): a connection that knows its current schema.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
  String getCurrentSchema() throws SQLException;
}
