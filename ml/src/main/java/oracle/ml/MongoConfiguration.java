package oracle.ml;

import java.util.Properties;

import oracle.json.common.Configuration;

/**
 * Settings of the Mongo API, read from properties (times in milliseconds).
 */
public class MongoConfiguration extends Configuration {

  private final int cursorPrefetch;
  private final long txnTimeout;
  private final long cacheTimeout;
  private final long tenantTimeout;
  private final long cursorTimeout;
  private final long requestTimeout;
  private final int messageLimit;
  private final int clusterPort;
  private final boolean clusterPortGlobal;
  private final String clusterKey;
  private final boolean ssl;
  private final boolean sni;

  /**
   * Absent keys take the defaults. A present value is trimmed and must parse as a long, or
   * NumberFormatException is thrown. The int casts keep only the low 32 bits of larger values.
   */
  public MongoConfiguration(Properties props) {
    cursorPrefetch = (int) get(props, "mongo.cursorPrefetch", 100);
    // 60000 ms is one minute.
    txnTimeout = get(props, "mongo.txnTimeout", 60000);
    cacheTimeout = get(props, "mongo.cacheTimeout", 0);
    // 1800000 ms is 30 minutes.
    tenantTimeout = get(props, "mongo.tenantTimeout", 1800000);
    // 600000 ms is 10 minutes.
    cursorTimeout = get(props, "mongo.cursorTimeout", 600000);
    requestTimeout = get(props, "mongo.requestTimeout", 0);
    // 48000000 bytes, about 48 MB.
    messageLimit = (int) get(props, "mongo.messageLimit", 48000000);
    clusterPort = (int) get(props, "mongo.clusterPort", 0);
    // parseBoolean gives true only for "true" in any case; absent or other values give false.
    clusterPortGlobal = Boolean.parseBoolean(props.getProperty("mongo.clusterPortGlobal"));
    // null when the property is unset.
    clusterKey = props.getProperty("mongo.clusterKey");
    ssl = Boolean.parseBoolean(props.getProperty("mongo.tls"));
    sni = Boolean.parseBoolean(props.getProperty("mongo.sni"));
  }

  private static long get(Properties props, String key, long dflt) {
    String value = props.getProperty(key);
    return (value == null) ? dflt : Long.parseLong(value.trim());
  }

  /** Number of rows a cursor fetches ahead. */
  public int getCursorPrefetch() {
    return cursorPrefetch;
  }

  /** Lifetime of a transaction. */
  public long getTxnTimeout() {
    return txnTimeout;
  }

  /** Expiry of cached collection descriptors, 0 for the default. */
  public long getCacheTimeout() {
    return cacheTimeout;
  }

  /** Idle time after which a tenant is removed. */
  public long getTenantTimeout() {
    return tenantTimeout;
  }

  /** Idle time after which a cursor expires. */
  public long getCursorTimeout() {
    return cursorTimeout;
  }

  /** Longest time of one operation, 0 for no limit. */
  public long getRequestTimeout() {
    return requestTimeout;
  }

  /** Largest wire message in bytes. */
  public int getMessageLimit() {
    return messageLimit;
  }

  /** Port of the cluster getMore listener, 0 for no cluster. */
  public int getClusterPort() {
    return clusterPort;
  }

  /** Whether the cluster port is the same on every node. */
  public boolean isClusterPortGlobal() {
    return clusterPortGlobal;
  }

  /** The key the cluster's nodes share: a getMore from another node must hold it. */
  public String getClusterKey() {
    return clusterKey;
  }

  /** Whether connections use TLS. */
  public boolean useSsl() {
    return ssl;
  }

  /** Whether the tenant is chosen by the TLS server name (SNI). */
  public boolean useSni() {
    return sni;
  }
}
