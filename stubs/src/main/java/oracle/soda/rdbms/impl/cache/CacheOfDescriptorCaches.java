// Stand-in for Oracle's SODA library (oracle.soda.rdbms.impl.cache): per-account collection-descriptor caches.
package oracle.soda.rdbms.impl.cache;

/** The SODA stand-in looks collections up in the database each time, so it caches no descriptors to clear. */
public class CacheOfDescriptorCaches {
  public void clear() {
  }

  public void clear(String accountName) {
  }
}
