// Stand-in for Oracle's JDBC driver (oracle.jdbc): result set metadata that tells JSON columns.
package oracle.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface OracleResultSetMetaData extends ResultSetMetaData {
  boolean isColumnJSON(int column) throws SQLException;
}
