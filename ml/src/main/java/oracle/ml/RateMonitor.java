package oracle.ml;

/**
 * Connection and request rates of one tenant: open connections, and new
 * connections and requests in the current second.
 */
public class RateMonitor {

  private int connections;
  private long second;
  private long newConnections;
  private long requests;
  private volatile long lastActive = System.currentTimeMillis();

  /**
   * @return null when the connection is allowed (it is then counted),
   *         else the limit it exceeds
   */
  public synchronized MongoMessage openConnection(long maxConnections, long maxConnectionRate) {
    touch();
    // The open-connection limit is checked before the rate. A refused attempt counts against
    // neither.
    if (connections >= maxConnections)
      return MongoMessage.RR_CON_LIMIT_EXCEEDED;
    if (newConnections >= maxConnectionRate)
      return MongoMessage.RR_CON_RATE_EXCEEDED;
    newConnections++;
    connections++;
    return null;
  }

  public synchronized void closeConnection() {
    touch();
    // Callers pair this with an openConnection that returned null.
    connections--;
  }

  /** @return false when the request exceeds the rate */
  public synchronized boolean request(long maxRequestRate) {
    touch();
    if (requests >= maxRequestRate)
      return false;
    requests++;
    return true;
  }

  private void touch() {
    long now = System.currentTimeMillis();
    lastActive = now;
    // Rates use fixed wall-clock seconds, not a sliding window. Counters reset when the second
    // changes, so calls at 12.999s and 13.000s fall in different seconds.
    if (now / 1000 != second) {
      second = now / 1000;
      newConnections = 0;
      requests = 0;
    }
  }

  public long getLastActive() {
    return lastActive;
  }

  public synchronized int getConnections() {
    return connections;
  }
}
