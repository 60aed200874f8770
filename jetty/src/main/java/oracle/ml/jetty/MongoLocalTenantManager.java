/*
 * Serves tenants from an in-memory map keyed by host name, where each host maps user names to the
 * data source for that user. getConnectionManager looks up a host and wraps its user map in a
 * LocalConnectionManager. That manager hands out connections, checks passwords and lists users
 * using that map alone. Connection limits and rates are left unbounded.
 */
package oracle.ml.jetty;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.ml.MongoConnectionManager;

public class MongoLocalTenantManager implements MongoTenantManager {
    protected static final Logger LOG = Logger.getLogger(MongoConnectionFactory.class.getName());

    /**
     * Host name to (user name to data source), set by the constructor and read by
     * getConnectionManager.
     */
    Map<String,Map<String,DataSource>> tenants;


    public class LocalConnectionManager implements MongoConnectionManager {
        private Map<String,DataSource> datasources;
        private String host;

        /**
         * A null map becomes an empty one, so every later lookup finds no user instead of failing.
         */
        public LocalConnectionManager(Map<String,DataSource> das, String host) {
            if (das!=null)
                this.datasources = das;
            else
                this.datasources = new HashMap<>();

            this.host = host;
        }

        /**
         * Copies the key set into a new list, so callers can change the result without touching
         * the map.
         */
        public List<String> getUsers() {
            Set<String> keys = datasources.keySet();
            List<String> result = new ArrayList<>(keys.size());
            result.addAll(keys);
            return result;
        }

        
        /**
         * Returns null for an unknown user. Otherwise the connection's current schema must equal
         * the user name, ignoring case (user scott with schema SCOTT passes).
         */
        public Connection getConnection(String username) throws SQLException {
            DataSource ds = datasources.get(username);
            if (ds==null)
                return null;

            OracleConnection ocon = (OracleConnection)ds.getConnection();
            String actual = ocon.getCurrentSchema();
            if (!username.equalsIgnoreCase(actual)) {
                // Closed before throwing so the mismatched connection is not leaked.
                ocon.close();
                throw new IllegalStateException("configuration error - datasource must return connection where CURRENT_SCHEMA is "+username+" but was "+actual);
            }

            return ocon;
        }


        /**
         * Opens and at once closes a connection with the given credentials. A non-null connection
         * means success; an unknown user or any SQLException means failure.
         */
        public boolean authenticate(String username, char[] password) {
            DataSource ds = datasources.get(username);
            if (ds==null)
                return false;

            try (Connection con = ds.getConnection(username,new String(password))) {
                return con != null;
            } catch (SQLException e) {
                LOG.fine("Authentication failed: "+e.getLocalizedMessage());
                return false;
            }
        }


        @Override
        public String getHost() {
            return host;
        }

        /**
         * No per-tenant cap on connections or rates in this local setup.
         */
        @Override
        public long getMaxTCPConnections() {
            return Long.MAX_VALUE;
        }

        @Override
        public long getMaxTCPConnectionRate() {
            return Long.MAX_VALUE;
        }

        public long getRequestRate() {
            return Long.MAX_VALUE;
        }
    }

    public MongoLocalTenantManager(Map<?,?> tenants) {
        this.tenants = (Map<String,Map<String,DataSource>>)tenants;
    }

    /**
     * Builds a fresh manager on each call; an unknown host gives null.
     */
    @Override
    public MongoConnectionManager getConnectionManager(String host) {
        Map<String,DataSource> result = tenants.get(host);
        return  result==null ? null : new LocalConnectionManager(result,host);
    }
}
