/*
 * Periodic task that asks each tenant's Mongo server to close cursors idle past the configured
 * cursor timeout. A first call to schedule() starts it. After that, every run reschedules itself
 * in its finally block, so a failing check is logged and does not end the cycle.
 */
package oracle.ml.jetty;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;

import org.eclipse.jetty.server.ServerConnector;

/**
 * Closes the cursors that have been idle longer than the cursor timeout.
 */
public class MongoCursorMonitor implements Runnable {
    protected static final Logger LOG = Logger.getLogger(MongoCursorMonitor.class.getName());

    final ServerConnector connector;
    final MongoTenants tenants;
    final long timeout;

    public MongoCursorMonitor(ServerConnector connector,
                              MongoConfiguration configuration,
                              MongoTenants tenants) {
        this.tenants = tenants;
        this.connector = connector;
        this.timeout = configuration.getCursorTimeout();
    }

    @Override
    public void run() {
        try {
            for (MongoSharedServices tenant : tenants.getMap().values())
                tenant.getMongoServer().cursorCheck(tenant, timeout);
        } catch (Throwable t) {
            LOG.severe("ERROR CHECKING CURSORS\n" + MongoServer.renderException(t));
        } finally {
            schedule();
        }
    }

    public void schedule() {
        // The period is half the timeout with a 1000 ms floor. For example, 30000 ms gives a run
        // every 15000 ms, and 1500 ms gives 1000 ms.
        this.connector.getScheduler().schedule(this, Math.max(1000L, timeout / 2), TimeUnit.MILLISECONDS);
    }
}
