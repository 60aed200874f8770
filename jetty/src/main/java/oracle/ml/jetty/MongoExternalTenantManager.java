/*
 * Builds a per-host connection manager out of functions stored in a map of external services. For
 * a host, a supplier, an enumerator and an authenticator must all be present; an optional settings
 * function gives rate and connection limits. ExternalConnectionManager caches the functions and
 * settings in volatile fields and fetches them again lazily. The functions are dropped after a
 * call fails with an IllegalStateException caused by SQLTransientConnectionException, and the
 * settings are replaced once their expiry time passes. JsonSettings turns JSON text into the
 * nested function shape that the settings entry is read as.
 */
package oracle.ml.jetty;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

/**
 * An implementation of MongoTenantManager which enumerates and authenticates users against a set of
 * external services.<p>
 * 
 * The services map holds per-host functions under the keys "supplier" (connections per user),
 * "enumerator" (the users), "authenticator" (user and password check) and "settings"
 * (connection limits).
 *
 */

public class MongoExternalTenantManager implements MongoTenantManager {
  protected final static Logger LOG = Logger.getLogger(MongoExternalTenantManager.class.getName());
 
  /**
   * Keys into externalServices; each value is cast to a function that takes a host name.
   */
  private static final String EXTERNAL_SERVICES_SUPPLIER = "supplier";
  private static final String EXTERNAL_SERVICES_ENUMERATOR = "enumerator";
  private static final String EXTERNAL_SERVICES_AUTHENTICATOR = "authenticator";
  private static final String EXTERNAL_SERVICES_SETTINGS = "settings";

  /**
   * toString of each constant is the key passed to a host's settings function, and so also the key
   * looked up in JsonSettings.
   */
  enum Settings { REQUEST_RATE, CONNECTION_RATE, MAX_CONNECTIONS, REFRESH }
  /**
   * Every field is Long.MAX_VALUE, meaning no limits and an expiry that never passes.
   */
  private static final ConnectionSettings DEFAULT_SETTINGS = new ConnectionSettings(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);

  /**
   * The settings entry may be absent; the other three must be present, or getDatabaseFunctions
   * throws NullPointerException when it applies them.
   */
  private Map<?,?> externalServices;

  /**
   * A helper class which takes a JSON string as returned by a
   * settings service and converts it into a form more directly
   * digestible by the server.
   */

  public static class JsonSettings implements Function<String, Function<String, Object>> {
    /**
     * Top-level keys are host names, and each value holds the setting names for that host.
     */
    OracleJsonObject obj;

    public JsonSettings(String value) {
      OracleJsonFactory factory = new OracleJsonFactory();
      // The text must parse to a JSON object, otherwise the constructor throws.
      obj = factory.createJsonTextValue(new StringReader(value)).asJsonObject();
    }
    /**
     * Returns null for a host with no entry, which getConnectionSettings treats as "no limits".
     * Otherwise it returns a lookup that yields null for an absent key and the long value
     * (fraction dropped) for a DECIMAL value, and throws IllegalStateException for any other JSON
     * type.
     */
    public Function<String, Object> apply(String host) {
      final OracleJsonValue value = obj.get(host);
      return value == null ? null : new Function<String, Object>() {
        public Object apply(String key) {
          // The host's value is checked to be an object only here, on each key lookup, not when
          // apply(host) runs.
          OracleJsonValue jsonValue = value.asJsonObject().get(key);
          if(jsonValue == null)
            return null;
          else 
            switch(jsonValue.getOracleJsonType()) {
            case DECIMAL:
              return jsonValue.asJsonNumber().longValue();
            default:
              throw new IllegalStateException(String.valueOf(jsonValue));
            }
        }
          
      };
    }
  }


  /** A container for all of the external services for a given host.
   *
   *  @param enumerator the enumerator function
   *  @param supplier the connection supplier function
   *  @param authenticator the authenticator function
   */
  private static class DatabaseFunctions {
    final Iterable<String> enumerator;
    final Function<String, Connection> supplier;
    final BiFunction<String, char[], Boolean> authenticator;

    DatabaseFunctions(Iterable<String> enumerator, Function<String, Connection> supplier, BiFunction<String,char[],Boolean> authenticator) {
      this.enumerator = enumerator;
      this.supplier = supplier;
      this.authenticator = authenticator;
    }

    Iterable<String> getEnumerator() {
      return enumerator;
    }
      
    Function<String, Connection> getSupplier() {
      return supplier;
    }

    BiFunction<String, char[], Boolean> getAuthenticator() {
      return authenticator;
    }
  }

  /**
   * Maintains a representation of a host's current connection settings, as well as the time
   * after which the latest settings must be fetched again.
   *
   * @param expires the time after which settings should be refreshed
   * @param requestRate the maximum rate of requests
   * @param connectionRate the maximum rate of connections
   * @param maxConnections the maximum number of connections
   */

  private static class ConnectionSettings {
    /**
     * expires is an absolute time in epoch milliseconds, or Long.MAX_VALUE for never.
     */
    final long expires;
    final long requestRate;
    final long connectionRate;
    final long maxConnections;

    public ConnectionSettings(long expires, long requestRate, long connectionRate, long maxConnections) {
      this.expires = expires;
      this.requestRate = requestRate;
      this.connectionRate = connectionRate;
      this.maxConnections = maxConnections;
    }

    long getExpires() {
      return expires;
    }

    long getRequestRate() {
      return requestRate;
    }

    long getConnectionRate() {
      return connectionRate;
    }
    
    long getMaxConnections() {
      return maxConnections;
    }
  }

  /**
   * Volatile caches let callers read without locking; only filling an empty function cache
   * synchronizes.
   */
  private class ExternalConnectionManager implements MongoConnectionManager {
    private String host;
    /**
     * Null means the functions are fetched on next use; clearDatabaseFunctionCache resets the
     * field to null.
     */
    private volatile DatabaseFunctions databaseFunctions;

    /**
     * May start as null, since getConnectionManager can pass null settings; the first limit read
     * then fetches them.
     */
    private volatile ConnectionSettings settings;

    ExternalConnectionManager(DatabaseFunctions functions, ConnectionSettings settings, String host) {
      this.databaseFunctions = functions;
      this.host = host;
      this.settings = settings;
    }

    public String getHost() {
      return host;
    }

    public Connection getConnection(String username) throws SQLException {
      return getConnection(username, true);
    }

    /**
     * retry permits at most one extra attempt. An IllegalArgumentException from the supplier is
     * only logged, so null is returned. Other runtime failures are retried after a cache clear
     * when transient, or else wrapped in SQLException. If no functions are available,
     * supplier.apply throws NullPointerException, which ends as that SQLException.
     */
    private Connection getConnection(String username, boolean retry) throws SQLException {
      if(LOG.isLoggable(Level.FINE)) LOG.fine("Getting connection for " + username);
      Function<String, Connection> supplier = supplier();
      Connection result = null;
      try {
        result = supplier.apply(username);
      } catch(IllegalArgumentException e) {
        logFine(e);
      } catch(RuntimeException e) {
        logFine(e);
        if(retry && checkRetry(e)) {
          clearDatabaseFunctionCache();
          return getConnection(username, false);
        }
        throw new SQLException(MongoMessage.RR_DB_UNAVAILABLE.get(), e);
      }
      if(LOG.isLoggable(Level.FINE)) LOG.fine("Got connection " + result);
      return result;
    }
      
    public boolean authenticate(String username, char[] password) {
      return authenticate(username, password, true);
    }

    /**
     * After a failed check, the supplier is probed to see whether a transient failure means the
     * cached functions should be fetched again; the probe does not change a false result unless
     * the retry runs.
     */
    private boolean authenticate(String username, char[] password, boolean retry) {
      BiFunction<String, char[], Boolean> authenticator = authenticator();
      if(authenticator == null) {
        LOG.severe("No authenticator available for " + host);
        return false;
      }
      if(LOG.isLoggable(Level.FINE)) LOG.fine("Authenticating for " + username);
      boolean result = authenticator.apply(username, password);
      if(!result && retry) {
        /*
         * Probe the supplier to find out whether the cached functions are stale.
         */
        try {
          // The probe connection is closed straight away; a SQLException from close lands in the
          // last catch.
          Connection con = supplier().apply(username);
          if(con != null) con.close();
        } catch(IllegalArgumentException e) {
          logFine(e);
        } catch(RuntimeException e) {
          /*
           * Retry once if the cause is a transient connection failure.
           */
          logFine(e);
          if(checkRetry(e)) {
            clearDatabaseFunctionCache();
            // Passing false means a second failure returns its result without another probe.
            return authenticate(username, password, false);
          } else if(LOG.isLoggable(Level.FINE))
            LOG.fine("Error during authentication " + e.getMessage());
        } catch(SQLException e) {
          logFine(e);
        }
      }
      return result;
    }

    private void logFine(Exception e) {
      if(LOG.isLoggable(Level.FINE)) LOG.fine(MongoServer.renderException(e));
    }

    /**
     * Only a direct cause is checked; a transient exception nested deeper is not recognised.
     */
    private boolean checkRetry(RuntimeException e) {
      return e instanceof IllegalStateException &&
        (e.getCause() instanceof SQLTransientConnectionException);
    }

    /**
     * Returns null when no functions are available, otherwise a new list in enumeration order;
     * each call iterates the enumerator again.
     */
    public List<String> getUsers() {
      Iterable<String> enumerator = enumerator();
      if (enumerator == null)
        return null;
      List<String> result = new ArrayList<String>();
      for (String schema : enumerator)
        result.add(schema);
      return result;
    }

    /**
     * Each limit getter may call the external settings provider when the cached settings are
     * missing or expired.
     */
    public long getMaxTCPConnections() {
      return getConnectionSettings().getMaxConnections();
    }

    public long getMaxTCPConnectionRate() {
      return getConnectionSettings().getConnectionRate();
    }
      
    public long getRequestRate() {
      return getConnectionSettings().getRequestRate();
    }


    private Function<String, Connection> supplier() {
      DatabaseFunctions functions = getDatabaseFunctions();
      return functions == null ? null : functions.getSupplier();
    }

    private Iterable<String> enumerator() {
      DatabaseFunctions functions = getDatabaseFunctions();
      return functions == null ? null : functions.getEnumerator();
    }

    private BiFunction<String, char[], Boolean> authenticator() {
      DatabaseFunctions functions = getDatabaseFunctions();
      return functions == null ? null : functions.getAuthenticator();
    }

    /**
     * Double-checked locking on the volatile field means only one thread per manager performs the
     * outer lookup while the cache is empty. A null result is not cached, so the lookup repeats on
     * the next call.
     */
    private DatabaseFunctions getDatabaseFunctions() {
      DatabaseFunctions functions = databaseFunctions;
      if(functions == null) synchronized(this) {
        functions = databaseFunctions;
        if(functions == null) {
          functions = MongoExternalTenantManager.this.getDatabaseFunctions(host);
          databaseFunctions = functions;
        }
      }
      return functions;
    }

    private void clearDatabaseFunctionCache() {
      LOG.fine("Releasing database function cache");
      databaseFunctions = null;
    }
      
    private ConnectionSettings getConnectionSettings() {
      ConnectionSettings settings = this.settings;
      // Example: REFRESH 60000 fetched at time T expires at T+60000, and the first read after that
      // fetches again. This path takes no lock, so concurrent readers may each refresh, and the
      // last write wins.
      if(settings == null || System.currentTimeMillis() > settings.getExpires())
        settings = refreshSettings();
      return settings;
    }

    private ConnectionSettings refreshSettings() {
      ConnectionSettings settings = MongoExternalTenantManager.this.getConnectionSettings(host);
      // DEFAULT_SETTINGS never expires, so once the provider returns null this manager stops
      // asking it.
      if(settings == null) {
        LOG.fine("No settings returned by external provider. No rate or connection limits will be active.");
        settings = DEFAULT_SETTINGS;
      }
      this.settings = settings;
      return settings;
    }
  }

  public MongoExternalTenantManager(Map<?,?> externalServices) {
    this.externalServices = externalServices;
  }

  /**
   * Returns null unless all three functions exist for the host; settings may be null here and are
   * then fetched lazily.
   */
  public MongoConnectionManager getConnectionManager(String host) {
    ConnectionSettings settings = getConnectionSettings(host);
    DatabaseFunctions functions = getDatabaseFunctions(host);
    if(LOG.isLoggable(Level.FINE)) 
      LOG.fine("Getting ConnectionManager for " + host + " (" + String.valueOf(functions == null) + "," + 
               String.valueOf(settings == null) + ")");  

    return functions == null ? null : new ExternalConnectionManager(functions, settings, host);
  }

  /**
   * Looks up the connection supplier, enumerator and authenticator for the given host.
   *
   * @param host the host name
   *
   * @return the functions for the host, or null unless all three are available
   */ 
  DatabaseFunctions getDatabaseFunctions(String host) {
    Function<String, Function<String, Connection>> suppliers = getSuppliers();
    Function<String, Iterable<String>> enumerators = getEnumerators();
    Function<String, BiFunction<String, char[], Boolean>> authenticators = getAuthenticators();

    Function<String, Connection> supplier = suppliers.apply(host);
    Iterable<String> enumerator = enumerators.apply(host);
    BiFunction<String, char[], Boolean> authenticator = authenticators.apply(host);

    // A missing function makes the whole set null rather than partial.
    return supplier != null && enumerator != null && authenticator != null ? new DatabaseFunctions(enumerator, supplier, authenticator) : null;
  }

  /**
   * Returns the connection-related settings associated with a host. If null, no limits are enforced.
   *
   * @param host the host name
   * @return host-specific connection settings
   */

  ConnectionSettings getConnectionSettings(String host) {
    // A missing settings entry, or a host unknown to it, gives null, which means no limits.
    Function<String, Function<String, Object>> settingsProvider = getSettings();
    Function<String, Object> settings = settingsProvider == null ? null : settingsProvider.apply(host);
    if(settings == null)
      return null;
    
    // Each limit that is missing or negative becomes Long.MAX_VALUE (unlimited), while zero is
    // kept. For example, MAX_CONNECTIONS -1 becomes Long.MAX_VALUE. A value that is not a Long
    // throws ClassCastException.
    Long requestRate = (Long)settings.apply(Settings.REQUEST_RATE.toString());
    requestRate = requestRate == null || requestRate < 0 ? Long.MAX_VALUE : requestRate;
    Long connectionRate = (Long)settings.apply(Settings.CONNECTION_RATE.toString());
    connectionRate = connectionRate == null || connectionRate < 0 ? Long.MAX_VALUE : connectionRate;
    Long maxConnections = (Long)settings.apply(Settings.MAX_CONNECTIONS.toString());
    maxConnections = maxConnections == null || maxConnections < 0 ? Long.MAX_VALUE : maxConnections;
    Long expires = (Long)settings.apply(Settings.REFRESH.toString());
    // REFRESH is a delay in milliseconds made absolute: 30000 read at time T gives T+30000. A
    // missing or negative value never expires.
    expires = expires == null || expires < 0 ? Long.MAX_VALUE : (System.currentTimeMillis() + expires);
    return new ConnectionSettings(expires, requestRate, connectionRate, maxConnections);
  }

  /**
   * Each getter returns null when its key is absent from the map.
   */
  public Function<String, BiFunction<String, char[], Boolean>> getAuthenticators() {
    return (Function<String, BiFunction<String, char[], Boolean>>)externalServices.get(EXTERNAL_SERVICES_AUTHENTICATOR);
  }

  public Function<String,Iterable<String>> getEnumerators() {
    return (Function<String, Iterable<String>>)externalServices.get(EXTERNAL_SERVICES_ENUMERATOR);
  }

  public Function<String, Function<String, Connection>> getSuppliers() {
    return (Function<String, Function<String, Connection>>)externalServices.get(EXTERNAL_SERVICES_SUPPLIER);
  }

  public Function<String, Function<String, Object>> getSettings() {
    return (Function<String, Function<String, Object>>)externalServices.get(EXTERNAL_SERVICES_SETTINGS);
  }
}
