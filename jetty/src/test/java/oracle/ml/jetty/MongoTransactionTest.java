/*
 * Runs end-to-end tests against one server that start() opens for the whole class, on an in-memory
 * H2 database that DB_CLOSE_DELAY=-1 keeps alive between connections, so credentials() can read
 * the server's user table over plain JDBC. The timeouts are set short so that the sleeps in
 * expiredTransaction and expiredCursor outlast them, and requestTimeout cuts the slow query in
 * cancelledRequest. The tests share the static client and database inherited from MongoTestServer,
 * and each one works on its own collection, so they do not depend on each other's data or order.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Transactions, users and the monitors (small timeouts: monitors run every second) through mongodb-driver-sync. */
class MongoTransactionTest extends MongoTestServer {
  /**
   * credentials() reuses this URL; H2 resolves the same in-memory database name to the same data
   * within one JVM.
   */
  static final String URL = "jdbc:h2:mem:txntest";

  @BeforeAll
  static void start() throws Exception {
    // 1500 ms and 1000 ms sit well below the 3000 ms and 2500 ms sleeps, which leaves room for a
    // monitor pass of up to one second.
    open("db.url=" + URL + ";DB_CLOSE_DELAY=-1", "mongo.txnTimeout=1500", "mongo.cursorTimeout=1000", "mongo.requestTimeout=1000");
  }

  /**
   * Reads without a session, so on the second client it sees only committed documents.
   */
  static List<Object> ids(MongoCollection<Document> coll) {
    List<Object> ids = new ArrayList<>();
    coll.find().forEach(d -> ids.add(d.get("_id")));
    return ids;
  }

  @Test
  void commitSeenAbortNot() {
    MongoCollection<Document> coll = db.getCollection("txn");
    coll.insertOne(new Document("_id", 0)); // an existing collection: no DDL (commit) within the transaction
    // The second client is a separate connection, and its reads show what the rest of the server
    // sees while the session's transaction is open.
    try (MongoClient other = client(server, "scott:tiger@"); ClientSession session = client.startSession()) {
      MongoCollection<Document> seen = other.getDatabase("scott").getCollection("txn");
      session.startTransaction();
      coll.insertOne(session, new Document("_id", 1));
      // Within its own transaction the session sees its uncommitted insert, so it finds 2
      // documents (0 and 1).
      assertEquals(2, coll.find(session).into(new ArrayList<>()).size());
      assertEquals(List.of(0), ids(seen));
      session.commitTransaction();
      assertEquals(List.of(0, 1), ids(seen));
      session.startTransaction();
      coll.insertOne(session, new Document("_id", 2));
      session.abortTransaction();
      assertEquals(List.of(0, 1), ids(seen));
    }
    // A find that carries a bare txnNumber is refused with code 20.
    assertEquals(20, code(() -> db.runCommand(new Document("find", "txn").append("txnNumber", 5L))));
  }

  @Test
  void expiredTransaction() throws Exception {
    MongoCollection<Document> coll = db.getCollection("txn2");
    coll.insertOne(new Document("_id", 0));
    try (ClientSession session = client.startSession()) {
      session.startTransaction();
      coll.insertOne(session, new Document("_id", 1));
      // 3000 ms is longer than txnTimeout (1500 ms) plus one monitor period, so by now the
      // transaction has been rolled back.
      Thread.sleep(3000);
      coll.insertOne(new Document("_id", 1)); // rolled back by the monitor: the key is free
      assertEquals(3036, code(session::commitTransaction));
    }
  }

  @Test
  void createAndUpdateUser() throws Exception {
    db.runCommand(new Document("createUser", "alice").append("pwd", "secret").append("roles", List.of()));
    // Creating an existing user and updating an unknown one fail with their own codes.
    assertEquals(3054, code(() -> db.runCommand(new Document("createUser", "alice").append("pwd", "x"))));
    assertEquals(3055, code(() -> db.runCommand(new Document("updateUser", "bob").append("pwd", "x"))));
    Map<String, String> creds = credentials("alice");
    // With no mechanisms given, all three credential types are stored.
    assertEquals(Set.of("MONGODB-CR", "SCRAM-SHA-1", "SCRAM-SHA-256"), creds.keySet());
    // The MONGODB-CR credential is the hex MD5 of "user:mongo:password"; %032x restores the
    // leading zeros that BigInteger drops.
    String digest = String.format("%032x", new BigInteger(1,
        MessageDigest.getInstance("MD5").digest("alice:mongo:secret".getBytes(StandardCharsets.UTF_8))));
    assertEquals(digest, creds.get("MONGODB-CR"));
    checkScram(creds.get("SCRAM-SHA-256"), "secret");

    // Listing mechanisms keeps only those types, and the new password yields a different SCRAM
    // credential.
    db.runCommand(new Document("updateUser", "alice").append("pwd", "other").append("mechanisms", List.of("SCRAM-SHA-256")));
    Map<String, String> updated = credentials("alice");
    assertEquals(Set.of("SCRAM-SHA-256"), updated.keySet());
    assertNotEquals(creds.get("SCRAM-SHA-256"), updated.get("SCRAM-SHA-256"));
    checkScram(updated.get("SCRAM-SHA-256"), "other");
    // Changing mechanisms without a pwd is refused.
    assertEquals(3015, code(() -> db.runCommand(new Document("updateUser", "alice")
        .append("mechanisms", List.of("SCRAM-SHA-1")))));
  }

  /**
   * Rows with a null CREDENTIAL are skipped; the result has one entry per CRED_TYPE, and a later
   * row of the same type overwrites an earlier one.
   */
  static Map<String, String> credentials(String user) throws Exception {
    Map<String, String> creds = new HashMap<>();
    try (Connection conn = DriverManager.getConnection(URL, "scott", "tiger");
         ResultSet rs = conn.createStatement().executeQuery("SELECT CRED_TYPE, CREDENTIAL FROM SCOTT.SODA_USERS"
             + " WHERE CREDENTIAL IS NOT NULL AND USER_NAME = '" + user + "'")) {
      while (rs.next())
        creds.put(rs.getString(1), rs.getString(2));
    }
    return creds;
  }

  /** SCRAM-SHA-256 credential: iterations, StoredKey, ServerKey, salt; ServerKey = HMAC(PBKDF2(pwd), "Server Key"). */
  static void checkScram(String credential, String pwd) throws Exception {
    // Layout: a 4-byte big-endian iteration count, then 32 bytes of StoredKey (offsets 4 to 35),
    // then 32 bytes of ServerKey, then the salt, which is whatever remains.
    ByteBuffer cred = ByteBuffer.wrap(Base64.getDecoder().decode(credential));
    int iterations = cred.getInt();
    byte[] serverKey = new byte[32];
    // 36 = 4 bytes of count + 32 bytes of StoredKey, which is skipped.
    cred.position(36).get(serverKey);
    byte[] salt = new byte[cred.remaining()];
    cred.get(salt);
    // The 256-bit key length matches the SHA-256 output that HMAC is keyed with.
    byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(pwd.toCharArray(), salt, iterations, 256)).getEncoded();
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(salted, "HmacSHA256"));
    assertArrayEquals(mac.doFinal("Server Key".getBytes(StandardCharsets.UTF_8)), serverKey);
  }

  @Test
  void expiredCursor() throws Exception {
    MongoCollection<Document> coll = db.getCollection("cur");
    for (int i = 0; i < 5; i++)
      coll.insertOne(new Document("n", i));
    // With 5 documents and a first batch of 2, the cursor stays open; the getMore of 1 leaves 2
    // documents unread, so the cursor is still alive.
    long id = db.runCommand(new Document("find", "cur").append("batchSize", 2)).get("cursor", Document.class).getLong("id");
    Document getMore = new Document("getMore", id).append("collection", "cur").append("batchSize", 1);
    assertEquals(1, db.runCommand(getMore).get("cursor", Document.class).getList("nextBatch", Document.class).size());
    // 2500 ms exceeds cursorTimeout (1000 ms) plus one monitor period, so the monitor has dropped
    // the cursor.
    Thread.sleep(2500);
    assertEquals(3006, code(() -> db.runCommand(getMore)));
  }

  @Test
  void cancelledRequest() {
    long start = System.currentTimeMillis();
    // about 25 s if not cancelled
    String slow = "SELECT COUNT(*) N FROM SYSTEM_RANGE(1, 20000) A, SYSTEM_RANGE(1, 20000) B";
    // first() runs the aggregate; the 20000 × 20000 cross join (400 million rows) is cut off at
    // requestTimeout and reported as 57014.
    assertEquals(57014, code(() -> db.aggregate(List.of(new Document("$sql", new Document("statement", slow)))).first()));
    assertTrue(System.currentTimeMillis() - start < 5000);
    // After the cancel, the same connection still serves commands.
    assertEquals(1.0, db.runCommand(new Document("ping", 1)).getDouble("ok"));
  }
}
