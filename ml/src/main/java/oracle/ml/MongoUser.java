package oracle.ml;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;

/**
 * A user's stored credential, and MongoDB's credential algorithms.
 * Credential codes: 1 = MONGODB-CR digest (hex MD5 of "user:mongo:pwd"),
 * 2 = SCRAM-SHA-1 with the digest as password, 3 = SCRAM-SHA-256 from the password.
 * A SCRAM credential (RFC 5802) is the iteration count (4 bytes, big-endian),
 * StoredKey, ServerKey (each as long as the digest), then the salt.
 */
public class MongoUser {

  /** Credential types (also the mechanism names), by code - 1. */
  public static final String[] CRED_TYPES = {"MONGODB-CR", "SCRAM-SHA-1", "SCRAM-SHA-256"};
  private static final String[] ALGORITHMS = {"MD5", "SHA-1", "SHA-256"};

  /** Stored credential, or null if not set. */
  public String credential;

  public static String credentialTypeForCode(int code) {
    // Codes outside 1..3 give null rather than an index error.
    return (code < 1 || code > CRED_TYPES.length) ? null : CRED_TYPES[code - 1];
  }

  public static String mechanismTypeForCode(int code) {
    return credentialTypeForCode(code);
  }

  /** Digest algorithm of a credential code, or null. */
  public static String algorithmForCode(int code) {
    return (code < 1 || code > ALGORITHMS.length) ? null : ALGORITHMS[code - 1];
  }

  /** MONGODB-CR digest: lowercase hex MD5 of "user:mongo:pwd". */
  public static String computeMongoDigest(HashFuncs hasher, String user, String pwd) throws GeneralSecurityException {
    byte[] data = (user + ":mongo:" + pwd).getBytes(StandardCharsets.UTF_8);
    return ByteArray.rawToLowerHex(hasher.digest("MD5", data));
  }

  /** SCRAM credential of a user: SHA-1 uses the user's digest as password, others the password. */
  public static byte[] computeMongoScramCredential(HashFuncs hasher, String user, String pwd, String algo)
    throws GeneralSecurityException {
    // For SCRAM-SHA-1 the secret is the MONGODB-CR digest of user and password. For other
    // algorithms it is the raw password.
    return computeMongoScramCredential(hasher, "SHA-1".equals(algo) ? computeMongoDigest(hasher, user, pwd) : pwd, algo);
  }

  /** SCRAM credential from its password, with a random salt and MongoDB's iteration counts. */
  public static byte[] computeMongoScramCredential(HashFuncs hasher, String secret, String algo)
    throws GeneralSecurityException {
    // The digest of an empty input is used only for its length. The salt is that length minus 4:
    // 16 bytes for SHA-1 (20), 28 for SHA-256 (32).
    byte[] salt = hasher.getRandomBytes(hasher.digest(algo, new byte[0]).length - 4);
    return computeScramCredential(hasher, secret, algo, salt, "SHA-1".equals(algo) ? 10000 : 15000);
  }

  static byte[] computeScramCredential(HashFuncs hasher, String secret, String algo, byte[] salt, int iterations)
    throws GeneralSecurityException {
    byte[] salted = hasher.pbkdf2(algo, secret, salt, iterations);
    byte[] storedKey = hasher.digest(algo, hasher.hmac(algo, salted, "Client Key".getBytes(StandardCharsets.UTF_8)));
    byte[] serverKey = hasher.hmac(algo, salted, "Server Key".getBytes(StandardCharsets.UTF_8));
    // StoredKey and ServerKey are both digest-sized, hence 2 * storedKey.length. For SHA-256 with
    // a 28-byte salt: 4 + 64 + 28 = 96 bytes.
    return ByteBuffer.allocate(4 + 2 * storedKey.length + salt.length)
      .putInt(iterations).put(storedKey).put(serverKey).put(salt).array();
  }
}
