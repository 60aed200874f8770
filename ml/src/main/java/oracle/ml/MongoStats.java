package oracle.ml;

/**
 * Statistics of one connection: the times of its last request.
 */
public class MongoStats
{
  /**
   * Volatile so readers on other threads see the latest time without locking; 0 until the first
   * request starts or stops.
   */
  private volatile long lastRequestTime = 0L;
  private volatile long lastRequestStopTime = 0L;

  void startRequest()
  {
    lastRequestTime = System.currentTimeMillis();
  }

  void stopRequest()
  {
    lastRequestStopTime = System.currentTimeMillis();
  }

  /** @return when the last request started (ms) */
  public long getLastRequestTime()
  {
    return lastRequestTime;
  }

  /** @return when the last request ended (ms) */
  public long getLastRequestStopTime()
  {
    return lastRequestStopTime;
  }
}
