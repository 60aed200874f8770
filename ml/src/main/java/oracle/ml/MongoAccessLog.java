package oracle.ml;

/**
 * Access log: connections opened and closed, and one entry per request.
 */
public interface MongoAccessLog {

  enum CloseReason { SEVERE, INVALID }

  /** The entry of one request, written when the request ends. */
  interface RequestLog {
    void write(String key, String value);

    void write(String key, long value);

    void writeArray(String key, Object[] values);

    /**
     * result is the reply that was sent, or null when none was.
     */
    void endRequest(MongoContext ctx, MongoOp result);
  }

  void open(String host, int port, String client, String host2);

  void close(String host, String client, String host2,
             CloseReason reason, String msg);

  /**
   * The returned entry collects the request's fields until endRequest writes it.
   */
  RequestLog startRequest(MongoContext ctx, String cmdName, int size);
}
