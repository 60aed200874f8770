package oracle.ml;

import org.bson.BsonDocument;

/**
 * Cluster view of one tenant: the node that makes the cursor ids and the
 * getMore of cursors held by another node.
 */
public interface MongoCluster {

  int getNodeId();

  int getNodePort();

  boolean isClusterPortGlobal();

  /**
   * Runs a getMore for cursor curNum on the node that holds it and returns that node's reply.
   */
  BsonDocument getMore(long curNum, String user, String dbname,
                       BsonDocument cmd) throws MongoSodaException;
}
