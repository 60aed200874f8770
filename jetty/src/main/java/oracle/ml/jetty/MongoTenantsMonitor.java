/*
 * Periodically evicts idle tenants from the shared MongoTenants map. Each run drops every tenant
 * whose last activity is older than the configured timeout and that has no open connections, then
 * reschedules itself on the connector's scheduler. schedule must be called once to start the
 * cycle.
 */
package oracle.ml.jetty;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;
import oracle.ml.RateMonitor;

import org.eclipse.jetty.server.ServerConnector;

public class MongoTenantsMonitor implements Runnable {
    protected static final Logger LOG = Logger.getLogger(MongoTenantsMonitor.class.getName());
    
    final ServerConnector connector;
    final MongoTenants tenants;
    /**
     * Tenant timeout in milliseconds, used both as the idle threshold and as the delay between
     * runs.
     */
    final long timeout;

    public MongoTenantsMonitor(ServerConnector connector,
                               MongoConfiguration configuration,
                               MongoTenants tenants) {
        this.tenants = tenants;
        this.connector = connector;
        this.timeout = configuration.getTenantTimeout();
    }

    @Override
    public void run() {
        try {
            Iterator<Map.Entry<String,MongoSharedServices>> iterator = tenants.getMap().entrySet().iterator();
            int removed = 0;
            int total = 0;
            // One timestamp for the whole pass, so every tenant is judged against the same
            // instant.
            long start = System.currentTimeMillis();
            while (iterator.hasNext()) {
                total++;
                Map.Entry<String,MongoSharedServices> entry = iterator.next();
                MongoSharedServices tenant = entry.getValue();
                RateMonitor monitor = tenant.getRateMonitor();
                // Example: with timeout 60000, a tenant last active 70000 ms before start with
                // zero connections is removed. With one open connection it stays, however long it
                // has been idle.
                if (start - monitor.getLastActive() > timeout && monitor.getConnections() == 0) {
                    LOG.severe("Removing idle host: " + entry.getKey());
                    // The ConcurrentHashMap iterator supports removal; the next getMongoTenant for
                    // that host builds a fresh tenant.
                    iterator.remove();
                    removed++;
                }
            }

            LOG.severe("Checked for expired tenants (total="+total+",removed="+removed+")");

        } catch (Throwable t) {
            LOG.severe("ERROR CLEARING TENANTS\n"+ MongoServer.renderException(t));
        } finally {
            // Rescheduling in finally keeps the cycle going even after an error.
            schedule();
        }
    }

    public void schedule() {
        this.connector.getScheduler().schedule(this, this.timeout, TimeUnit.MILLISECONDS);
    }
}
