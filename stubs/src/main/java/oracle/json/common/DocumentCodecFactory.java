// Stand-in for Oracle's JSON library (oracle.json.common): makes DocumentCodecs; subclasses give the codec (ours need no JSON factories).
package oracle.json.common;

public class DocumentCodecFactory {
  public void setFactoryProvider(JsonFactoryProvider provider) {
  }

  public DocumentCodec getCodec() {
    return null;
  }
}
