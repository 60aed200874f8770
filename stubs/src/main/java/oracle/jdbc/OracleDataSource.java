// Stand-in for Oracle's JDBC driver (oracle.jdbc): the database stand-in's data source, over H2, answering like Oracle.
package oracle.jdbc;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.sql.json.OracleJsonDatum;

/**
 * Connections to an H2 database in which, as in Oracle, a user is a schema (named as the user in upper case).
 * Statements, result sets and their metadata are wrapped so that JSON and number columns answer as Oracle's do.
 * The url's settings (after ';', e.g. DB_CLOSE_DELAY=-1) need admin rights: only createUser applies them, users
 * sign in to the database already open (IFEXISTS=TRUE).
 */
public class OracleDataSource implements DataSource {
  private final String url;
  private final String user;
  private final String password;

  public OracleDataSource(String url, String user, String password) {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  @Override
  public OracleConnection getConnection() throws SQLException {
    return getConnection(user, password);
  }

  /** A connection signed in as user (H2 checks the password) whose current schema is the user's own. */
  @Override
  public OracleConnection getConnection(String user, String password) throws SQLException {
    Connection conn = DriverManager.getConnection(url.split(";")[0] + ";IFEXISTS=TRUE", user, password);
    try {
      conn.setSchema(user.toUpperCase());
    } catch (SQLException e) {
      conn.close();
      throw e;
    }
    return (OracleConnection) wrap(conn, OracleConnection.class);
  }

  /** Creates, if absent, the user with its password and its own schema (signed in as the admin user). */
  public static void createUser(String url, String adminUser, String adminPassword, String user, String password)
      throws SQLException {
    String name = '"' + user.toUpperCase().replace("\"", "\"\"") + '"';
    try (Connection conn = DriverManager.getConnection(url, adminUser, adminPassword);
         Statement stmt = conn.createStatement()) {
      stmt.execute("CREATE USER IF NOT EXISTS " + name + " PASSWORD '" + password.replace("'", "''") + "'");
      stmt.execute("CREATE SCHEMA IF NOT EXISTS " + name + " AUTHORIZATION " + name);
    }
  }

  private static Object wrap(Object target, Class<?> type) {
    return Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> invoke(proxy, target, method, args));
  }

  private static Object invoke(Object proxy, Object target, Method method, Object[] args) throws Throwable {
    switch (method.getName()) {
    case "equals":
      return proxy == args[0];
    case "getCurrentSchema":
      return ((Connection) target).getSchema();
    case "isColumnJSON":
      return isJson((ResultSetMetaData) target, (Integer) args[0]);
    case "getColumnType":
      return columnType((ResultSetMetaData) target, (Integer) args[0]);
    case "getObject":
      if (args.length == 2 && args[1] == OracleJsonDatum.class) {
        ResultSet rs = (ResultSet) target;
        byte[] bytes = args[0] instanceof Integer ? rs.getBytes((Integer) args[0]) : rs.getBytes((String) args[0]);
        return bytes == null ? null : new OracleJsonDatum(bytes);
      }
      break;
    default:
    }
    Object result;
    try {
      result = method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    Class<?> type = method.getReturnType();
    if (result == null) {
      return null;
    } else if (Statement.class.isAssignableFrom(type) || type == ResultSet.class) {
      return wrap(result, type);
    } else if (type == Connection.class) {
      return wrap(result, OracleConnection.class);
    } else if (type == ResultSetMetaData.class) {
      return wrap(result, OracleResultSetMetaData.class);
    }
    return result;
  }

  private static boolean isJson(ResultSetMetaData md, int column) throws SQLException {
    return "JSON".equals(md.getColumnTypeName(column));
  }

  /** Oracle's codes: JSON, NUMBER (all exact numbers), BINARY_DOUBLE, TIMESTAMP WITH TIME ZONE; others as H2 gives. */
  private static int columnType(ResultSetMetaData md, int column) throws SQLException {
    if (isJson(md, column)) {
      return OracleTypes.JSON;
    }
    int type = md.getColumnType(column);
    switch (type) {
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
    case Types.BIGINT:
    case Types.DECIMAL:
      return OracleTypes.NUMERIC;
    case Types.REAL:
    case Types.DOUBLE:
      return OracleTypes.BINARY_DOUBLE;
    case Types.TIMESTAMP_WITH_TIMEZONE:
      return OracleTypes.TIMESTAMPTZ;
    default:
      return type;
    }
  }

  @Override
  public PrintWriter getLogWriter() {
    // The log writer and the login timeout are DriverManager's, shared by every data source,
    // whereas DataSource defines them for each data source object.
    return DriverManager.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) {
    DriverManager.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds) {
    DriverManager.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() {
    return DriverManager.getLoginTimeout();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("not a wrapper for " + iface.getName());
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
