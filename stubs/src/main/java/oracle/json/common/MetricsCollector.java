// Stand-in for Oracle's JSON library (oracle.json.common): SODA's metrics collector; our code only hands it on.
package oracle.json.common;

public class MetricsCollector {
}
