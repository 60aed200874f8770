package oracle.ml;

import oracle.json.common.SharedServices;

/**
 * Shared services for MongoSODA.<p>
 *
 * This class enhances SharedServices with Mongo-specific configuration
 * and services.<p>
 */
public class MongoSharedServices extends SharedServices {

  private final MongoConnectionManager connectionManager;
  private final MongoCluster cluster;
  /**
   * Always created here, so getMongoServer never returns null, even without a cluster.
   */
  private final MongoServer global = new MongoServer();
  private final MongoAccessLog accessLog;
  private final RateMonitor rateMonitor;
  private final MongoMemoryMonitor memoryMonitor;

  public interface ScheduledTask {
    /**
     * Cancels a scheduled task from being executed if it hasn't executed
     * already.
     *
     * @return true if the task was cancelled, false if the task has already run
     */
    boolean cancel();
  }

  public MongoSharedServices(MongoConfiguration conf, MongoConnectionManager connectionManager, MongoCluster cluster, MongoAccessLog accessLog, MongoMemoryMonitor memMonitor)
  {
    super(conf);
    this.connectionManager = connectionManager;
    this.cluster = cluster;
    this.accessLog = accessLog;
    // The cluster may be null; in that case the server keeps whatever node id it was created with.
    if (cluster != null) {
      // When the cluster port is global, 0 is passed instead of this node's own port.
      int port = (cluster.isClusterPortGlobal()? 0 : cluster.getNodePort());
      global.setNodeId(cluster.getNodeId(), port);
    }
    this.rateMonitor = new RateMonitor();
    this.memoryMonitor = memMonitor;
  }

  public MongoConfiguration getMongoConfiguration() {
    // The cast holds because the constructor only accepts a MongoConfiguration.
    return (MongoConfiguration) getConfiguration();
  }

  public MongoServer getMongoServer()
  {
    return global;
  }

  public MongoCluster getCluster()
  {
    return cluster;
  }

  public MongoConnectionManager getConnectionManager() {
    return connectionManager;
  }

  public MongoAccessLog getAccesLog()
  {
    return accessLog;
  }

  public RateMonitor getRateMonitor()
  {
    return rateMonitor;
  }

  public MongoMemoryMonitor getMemoryMonitor()
  {
    return memoryMonitor;
  }
}
