// Stand-in for Oracle's JSON library (oracle.json.common): makes DocumentCodecs; subclasses give the codec.
package oracle.json.common;

public class DocumentCodecFactory {
  protected JsonFactoryProvider provider;

  public void setFactoryProvider(JsonFactoryProvider provider) {
    this.provider = provider;
  }

  public DocumentCodec getCodec() {
    return null;
  }
}
