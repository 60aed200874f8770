// Stand-in for Oracle's JSON library (oracle.json.common): a transcoder that loads JSON text or a binary image and gives a document.
package oracle.json.common;

public interface DocumentCodec<T> {
  void loadImage(byte[] image);

  void loadString(String json);

  T getDocument();
}
