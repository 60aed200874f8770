package oracle.ml;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Database access of one tenant: its users (schemas), their connections,
 * authentication and the tenant's connection and request limits.
 */
public interface MongoConnectionManager {

  /** @return the users (schemas) of the tenant, or null when unknown */
  List<String> getUsers();

  Connection getConnection(String username) throws SQLException;

  boolean authenticate(String username, char[] password);

  String getHost();

  /**
   * Limits of the tenant: open TCP connections, the rate of new connections, and the rate of
   * requests.
   */
  long getMaxTCPConnections();

  long getMaxTCPConnectionRate();

  long getRequestRate();
}
