// Stand-in for Oracle's JSON library (oracle.json.common): the provider of JSON factories; our code only hands it on.
package oracle.json.common;

public class JsonFactoryProvider {
}
