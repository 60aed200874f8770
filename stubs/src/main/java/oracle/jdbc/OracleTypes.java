// Stand-in for Oracle's JDBC driver (oracle.jdbc): SQL type codes; standard types keep java.sql.Types' values.
package oracle.jdbc;

import java.sql.Types;

public final class OracleTypes {
  public static final int NUMERIC = Types.NUMERIC;
  public static final int FLOAT = Types.FLOAT;
  public static final int VARCHAR = Types.VARCHAR;
  public static final int CLOB = Types.CLOB;
  public static final int BINARY_FLOAT = 100;
  public static final int BINARY_DOUBLE = 101;
  public static final int TIMESTAMPTZ = -101;
  public static final int JSON = 2016;

  private OracleTypes() {
  }
}
