/*
 * Caches one MongoSharedServices per host, built lazily on first request. Each is assembled from
 * the tenant manager's connection manager, the factory's cluster for that host, and the factory's
 * configuration, access log and memory monitor. The map is shared with MongoTenantsMonitor, which
 * evicts idle entries so they are rebuilt on next use.
 */
package oracle.ml.jetty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.ml.MongoCluster;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoSharedServices;

public class MongoTenants {
    protected static final Logger LOG = Logger.getLogger(MongoTenants.class.getName());
    
    private MongoTenantManager manager;
    private Map<String,MongoSharedServices> tenants = new ConcurrentHashMap<>();
    private MongoConnectionFactory factory;

    public MongoTenants(MongoConnectionFactory factory, MongoTenantManager manager) {
        this.manager = manager;
        this.factory = factory;
    }

    public Map<String,MongoSharedServices> getMap() {
        return tenants;
    }

    public MongoSharedServices getMongoTenant(String host) {
        // ConcurrentHashMap rejects null keys, so a missing host is cached under the empty string.
        if (host==null) host="";

        // When initializeTenant returns null nothing is stored, so an unknown host is looked up
        // again on every call and null is returned.
        return tenants.computeIfAbsent(host,k -> initializeTenant(k));
    }



    private MongoSharedServices initializeTenant(String host) {
        MongoConnectionManager connectionManager = manager.getConnectionManager(host);

        if (connectionManager==null)
            return null;

        MongoClusterManager clusterManager = factory.getClusterManager();
        // Without a cluster manager the tenant gets a null cluster.
        MongoCluster cluster = clusterManager==null ? null : clusterManager.getTenantCluster(host);
        
        return new MongoSharedServices(factory.getConfiguration(),
                connectionManager,
                cluster,
                factory.getAccessLog(),
                factory.getMemoryMonitor());
    }

    
    public MongoTenantManager getTenantManager() {
        return manager;
    }
}
