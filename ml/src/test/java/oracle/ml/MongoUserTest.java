/*
 * Verifies computeScramCredential by replaying known SCRAM exchanges against the keys it stores.
 * assertExchange splits the credential into a 4-byte prefix, a stored key and a server key of one
 * digest length each, and then the salt. It rebuilds the auth message and checks the server
 * signature with the server key. Finally it recovers the client key from the proof and checks that
 * its hash is the stored key. In the SHA-1 case the password fed in is the MONGODB-CR digest.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.json.util.HashFuncs;

import org.junit.jupiter.api.Test;

class MongoUserTest {

  static byte[] hmac(String algo, byte[] key, String msg) throws Exception {
    Mac mac = Mac.getInstance(algo);
    mac.init(new SecretKeySpec(key, algo));
    return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
  }

  /** The stored keys must give the proof and server signature of a published exchange for user "user". */
  static void assertExchange(String algo, String secret, String cnonce, String snonce, String salt, int iterations,
                             String proof, String signature) throws Exception {
    byte[] s = Base64.getDecoder().decode(salt);
    byte[] cred = MongoUser.computeScramCredential(new HashFuncs(), secret, algo, s, iterations);
    // d is the digest length, 32 bytes for SHA-256 and 20 for SHA-1, and it fixes where each key
    // starts in the credential.
    int d = MessageDigest.getInstance(algo).getDigestLength();
    byte[] storedKey = Arrays.copyOfRange(cred, 4, 4 + d);
    byte[] serverKey = Arrays.copyOfRange(cred, 4 + d, 4 + 2 * d);
    assertArrayEquals(s, Arrays.copyOfRange(cred, 4 + 2 * d, cred.length));
    // The auth message joins the client's first message without its header, the server's first
    // message and the client's final message without its proof, using commas.
    String auth = "n=user,r=" + cnonce + ",r=" + snonce + ",s=" + salt + ",i=" + iterations + ",c=biws,r=" + snonce;
    // Maps SHA-256 to HmacSHA256 and SHA-1 to HmacSHA1, the Mac algorithm names the JDK expects.
    String mac = "Hmac" + algo.replace("-", "");
    assertEquals(signature, Base64.getEncoder().encodeToString(hmac(mac, serverKey, auth)));
    byte[] clientKey = Base64.getDecoder().decode(proof);
    byte[] clientSig = hmac(mac, storedKey, auth);
    // The proof is the client key XOR the client signature, so XOR-ing the signature again yields
    // the client key, whose hash must equal the stored key.
    for (int i = 0; i < d; i++) {
      clientKey[i] ^= clientSig[i];
    }
    assertArrayEquals(storedKey, MessageDigest.getInstance(algo).digest(clientKey));
  }

  @Test
  void rfc7677ScramSha256() throws Exception {
    assertExchange("SHA-256", "pencil", "rOprNGfwEbeRWgbNEkqO", "rOprNGfwEbeRWgbNEkqO%hvYDpWUa2RaTCAfuxFIlj)hNlF$k0",
        "W22ZaJ0SNY7soEsUEjb6gQ==", 4096, "dHzbZapWIk4jUhN+Ute9ytag9zjfMHgsqmmiz7AndVQ=",
        "6rriTRBi23WpRR/wtup+mMhUZUn/dB5nLTJRsjl95G4=");
  }

  @Test
  void mongoScramSha1FromDigest() throws Exception {
    /* MongoDB's published SCRAM-SHA-1 conversation: the password is the MONGODB-CR digest */
    String digest = MongoUser.computeMongoDigest(new HashFuncs(), "user", "pencil");
    assertEquals("1c33006ec1ffd90f9cadcbcc0e118200", digest);
    assertExchange("SHA-1", digest, "fyko+d2lbbFgONRv9qkxdawL", "fyko+d2lbbFgONRv9qkxdawLHo+Vgk7qvUOKUwuWLIWg4l/9SraGMHEE",
        "rQ9ZY3MntBeuP3E1TDVC4w==", 10000, "MC2T8BvbmWRckDw8oWl5IVghwCY=", "UMWeI25JD1yNYZRMpZ4VHvhZ9e0=");
  }
}
