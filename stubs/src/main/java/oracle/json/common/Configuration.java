// Stand-in for Oracle's JSON library (oracle.json.common): base class of a service configuration.
package oracle.json.common;

public class Configuration {
}
