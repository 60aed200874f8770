package oracle.ml.jetty9;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import oracle.ml.ShutdownHandler;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Graceful;

/**
 * Jetty 9 flavour of the shutdown handler: the graceful stop runs the
 * given timed wait for the running requests (up to the server's stop timeout).
 */
public class MongoShutdownHandler9 extends AbstractHandler implements ShutdownHandler, Graceful {

    private final BiFunction<Long, TimeUnit, Void> timedShutdown;
    /**
     * Volatile so isShutdown sees the future set by another thread.
     */
    private volatile CompletableFuture<Void> done;

    public MongoShutdownHandler9(BiFunction<Long, TimeUnit, Void> timedShutdown) {
        this.timedShutdown = timedShutdown;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
    }

    @Override
    public synchronized CompletableFuture<Void> shutdown() {
        // Synchronized null check: the timed wait starts only once, and later calls return the
        // same future.
        if (done == null)
            done = CompletableFuture.runAsync(() -> timedShutdown.apply(getServer().getStopTimeout(), TimeUnit.MILLISECONDS));
        return done;
    }

    @Override
    public boolean isShutdown() {
        // True as soon as the stop has begun, not when it has finished.
        return done != null;
    }

    /** The timed wait polls by itself. */
    @Override
    public void check() {
    }
}
