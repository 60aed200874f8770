// Stand-in for Oracle's JSON library (oracle.json.common): state shared by the sessions of a service.
package oracle.json.common;

import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;

public class SharedServices {
  private final Configuration conf;
  private final CacheOfDescriptorCaches descriptorCaches = new CacheOfDescriptorCaches();

  public SharedServices(Configuration conf) {
    this.conf = conf;
  }

  public Configuration getConfiguration() {
    return conf;
  }

  public CacheOfDescriptorCaches getCacheOfDescriptorCaches() {
    return descriptorCaches;
  }
}
