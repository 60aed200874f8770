/*
 * Takes part in Jetty's graceful stop by delegating shutdown, isShutdown and check to a
 * Graceful.Shutdown. Its completion test scans the factory's connector each time it is evaluated.
 * handle is empty, so the handler does no request work.
 */
package oracle.ml.jetty;

import java.util.concurrent.CompletableFuture;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import oracle.ml.ShutdownHandler;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Graceful;

/**
 * Graceful stop of the Mongo listener: the server's stop waits (up to its
 * stop timeout) until no Mongo connection is running a request.
 * It handles no HTTP request.
 */
public class MongoShutdownHandler extends AbstractHandler implements ShutdownHandler, Graceful {

    private final MongoConnectionFactory factory;

    private final Graceful.Shutdown shutdown = new Graceful.Shutdown(this) {
        @Override
        public boolean isShutdownDone() {
            // A connection that is not a Mongo connection unwraps to null and is ignored. A single
            // active Mongo connection is enough to report the stop as not done.
            for (EndPoint ep : factory.getServerConnector().getConnectedEndPoints()) {
                MongoConnection mcon = MongoConnection.unwrapConnection(ep);
                if (mcon != null && mcon.isActive())
                    return false;
            }
            return true;
        }
    };

    public MongoShutdownHandler(MongoConnectionFactory factory) {
        this.factory = factory;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
    }

    @Override
    public CompletableFuture<Void> shutdown() {
        return shutdown.shutdown();
    }

    @Override
    public boolean isShutdown() {
        return shutdown.isShutdown();
    }

    @Override
    public void check() {
        // Each check re-evaluates isShutdownDone and completes the future returned by shutdown
        // once no connection is active.
        shutdown.check();
    }
}
