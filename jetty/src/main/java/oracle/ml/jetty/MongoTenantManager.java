package oracle.ml.jetty;

import oracle.ml.MongoConnectionManager;

/**
 * Maps a host (tenant) to its connection manager.
 */
public interface MongoTenantManager {

    /** @return the connection manager of the host, or null for an unknown host */
    MongoConnectionManager getConnectionManager(String host);
}
