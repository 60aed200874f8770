/*
 * Periodic task that walks the connector's open endpoints and cancels, through each active Mongo
 * connection's SODA manager, a request running longer than the request timeout. Endpoints that are
 * not Mongo connections, or are idle, are skipped. Like the other monitors, it reschedules itself
 * in finally.
 */
package oracle.ml.jetty;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSodaManager;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Cancels the requests running longer than the request timeout (0: never).
 */
public class MongoRequestMonitor implements Runnable {
    protected static final Logger LOG = Logger.getLogger(MongoRequestMonitor.class.getName());

    final ServerConnector connector;
    final long timeout;

    public MongoRequestMonitor(ServerConnector connector,
                               MongoConfiguration configuration) {
        this.connector = connector;
        this.timeout = configuration.getRequestTimeout();
    }

    @Override
    public void run() {
        try {
            long now = System.currentTimeMillis();
            for (EndPoint ep : connector.getConnectedEndPoints()) {
                MongoConnection conn = MongoConnection.unwrapConnection(ep);
                if (conn == null || !conn.isActive())
                    continue;
                long start = conn.getRequestStart();
                MongoSodaManager manager = conn.getSodaManager();
                // A start of 0 means no request is being timed. The warning is logged only when
                // cancelOperation reports that it actually cancelled something.
                if (start > 0 && now - start > timeout && manager != null && manager.cancelOperation())
                    LOG.warning("Cancelled request running since " + start + " for " + MongoConnection.getRemoteAddress(ep));
            }
        } catch (Throwable t) {
            LOG.severe("ERROR CHECKING REQUESTS\n" + MongoServer.renderException(t));
        } finally {
            schedule();
        }
    }

    public void schedule() {
        // A timeout of 0 or less schedules nothing, so the monitor never runs by itself and
        // nothing is cancelled.
        if (timeout > 0)
            this.connector.getScheduler().schedule(this, Math.max(1000L, timeout / 2), TimeUnit.MILLISECONDS);
    }
}
