// Stand-in for Oracle's SODA library (oracle.soda): a document, its key and its JSON text.
package oracle.soda;

public class OracleDocument {
  private final String key;
  private final String content;

  public OracleDocument(String key, String content) {
    this.key = key;
    this.content = content;
  }

  public String getKey() {
    return key;
  }

  public String getContentAsString() {
    return content;
  }
}
