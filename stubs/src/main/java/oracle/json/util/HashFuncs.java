// Stand-in for Oracle's JSON library (oracle.json.util): random numbers, digests, HMAC and PBKDF2 over java.security.
package oracle.json.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Algorithms are digest names ("MD5", "SHA-1", "SHA-256"); HMAC and PBKDF2 use the HMAC of that digest. */
public class HashFuncs {
  private final SecureRandom random = new SecureRandom();

  public HashFuncs() {
  }

  /** The MAC address (may be null) is mixed into the random seed. */
  public HashFuncs(byte[] macAddress) {
    if (macAddress != null) {
      random.setSeed(macAddress);
    }
  }

  public long getRandomLong() {
    return random.nextLong();
  }

  public byte[] getRandomBytes(int length) {
    byte[] bytes = new byte[length];
    random.nextBytes(bytes);
    return bytes;
  }

  public byte[] digest(String algorithm, byte[] data) throws GeneralSecurityException {
    return MessageDigest.getInstance(algorithm).digest(data);
  }

  public byte[] hmac(String algorithm, byte[] key, byte[] data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance(macName(algorithm));
    mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
    return mac.doFinal(data);
  }

  /** PBKDF2 (SCRAM's Hi) of the password (UTF-8) giving as many bytes as the digest. */
  public byte[] pbkdf2(String algorithm, String password, byte[] salt, int iterations) throws GeneralSecurityException {
    int bits = MessageDigest.getInstance(algorithm).getDigestLength() * 8;
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
    return SecretKeyFactory.getInstance("PBKDF2With" + macName(algorithm)).generateSecret(spec).getEncoded();
  }

  private static String macName(String algorithm) {
    return "Hmac" + algorithm.replace("-", "");
  }
}
