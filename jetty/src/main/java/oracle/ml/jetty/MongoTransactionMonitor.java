/*
 * Periodic task that asks each tenant's Mongo server to abort transactions past the transaction
 * timeout, passing the connector's executor along for that work. It follows the same cycle as the
 * cursor monitor: schedule() starts it, every run reschedules in finally, and errors are only
 * logged.
 */
package oracle.ml.jetty;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;

import org.eclipse.jetty.server.ServerConnector;

/**
 * Aborts the transactions that have expired (transaction timeout).
 */
public class MongoTransactionMonitor implements Runnable {
    protected static final Logger LOG = Logger.getLogger(MongoTransactionMonitor.class.getName());

    final ServerConnector connector;
    final MongoTenants tenants;
    final long timeout;

    public MongoTransactionMonitor(ServerConnector connector,
                                   MongoConfiguration configuration,
                                   MongoTenants tenants) {
        this.tenants = tenants;
        this.connector = connector;
        this.timeout = configuration.getTxnTimeout();
    }

    @Override
    public void run() {
        try {
            for (MongoSharedServices tenant : tenants.getMap().values())
                tenant.getMongoServer().checkTransactions(tenant, connector.getExecutor(), timeout);
        } catch (Throwable t) {
            LOG.severe("ERROR CHECKING TRANSACTIONS\n" + MongoServer.renderException(t));
        } finally {
            schedule();
        }
    }

    public void schedule() {
        // Half the timeout with a 1000 ms floor. Unlike the request monitor, a timeout of 0 still
        // schedules, with a run every 1000 ms.
        this.connector.getScheduler().schedule(this, Math.max(1000L, timeout / 2), TimeUnit.MILLISECONDS);
    }
}
