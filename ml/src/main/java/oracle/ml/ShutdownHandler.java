package oracle.ml;

/**
 * Graceful shutdown of the listener, checked periodically by the access log.
 */
public interface ShutdownHandler {

  /** Completes the shutdown when it is under way and no request is running. */
  void check();
}
