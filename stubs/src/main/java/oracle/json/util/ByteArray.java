// Stand-in for Oracle's JSON library (oracle.json.util): byte array to hex and base64 text.
package oracle.json.util;

import java.util.Base64;
import java.util.HexFormat;

public final class ByteArray {
  private ByteArray() {
  }

  public static String rawToHex(byte[] raw) {
    return HexFormat.of().withUpperCase().formatHex(raw);
  }

  public static String rawToLowerHex(byte[] raw) {
    return HexFormat.of().formatHex(raw);
  }

  public static String encode64(byte[] raw) {
    return Base64.getEncoder().encodeToString(raw);
  }
}
