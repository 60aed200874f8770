package oracle.ml;

/**
 * Heap-usage monitor, created on HotSpot VMs and shared by the tenants.
 */
public class MongoMemoryMonitor {
}
