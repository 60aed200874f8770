/*
 * Drives the server started by open() end to end through the sync driver and one raw socket. It
 * covers the legacy handshake, sign-in failures, database listing, cursors across batches and
 * users, aggregation including $sql, and recovery after an unknown command. Failures are checked
 * by error code through the shared code helper.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import oracle.ml.MongoOp;

import org.bson.BsonBinaryWriter;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server of the sample properties on a free loopback port, used through mongodb-driver-sync. */
class MongoConnectionTest extends MongoTestServer {
  @BeforeAll
  static void start() throws Exception {
    open();
  }

  @Test
  void handshakeAndPing() throws Exception {
    assertEquals(1.0, db.runCommand(new Document("ping", 1)).getDouble("ok"));
    // A legacy OP_QUERY isMaster that sets loadBalanced is answered with ismaster true and a
    // serviceId.
    BsonDocument hello = opQuery(new BsonDocument("isMaster", new BsonInt32(1)).append("loadBalanced", BsonBoolean.TRUE));
    assertTrue(hello.getBoolean("ismaster").getValue());
    assertTrue(hello.isObjectId("serviceId"));
    // Without loadBalanced, the same legacy handshake is refused with code 3032.
    assertEquals(3032, opQuery(new BsonDocument("isMaster", new BsonInt32(1))).getInt32("code").getValue());
  }

  /** OP_QUERY on admin.$cmd, answered by OP_REPLY with one document. */
  static BsonDocument opQuery(BsonDocument cmd) throws Exception {
    BasicOutputBuffer out = new BasicOutputBuffer();
    // Writes the four header ints, with a zero length to be patched, requestID 7, responseTo 0 and
    // the opcode, followed by the OP_QUERY flags.
    for (int header : new int[] {0, 7, 0, MongoOp.OP_QUERY, 0})
      out.writeInt32(header);
    out.writeCString("admin.$cmd");
    // numberToSkip 0, then numberToReturn -1.
    out.writeInt32(0);
    out.writeInt32(-1);
    new BsonDocumentCodec().encode(new BsonBinaryWriter(out), cmd, EncoderContext.builder().build());
    byte[] msg = out.toByteArray();
    // Patches the real length into the first four bytes, little-endian as the wire protocol
    // requires.
    ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN).putInt(0, msg.length);
    try (Socket socket = new Socket("127.0.0.1", port(server))) {
      socket.getOutputStream().write(msg);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      // The length counts its own four bytes, which are already read, so every offset below is 4
      // less than in the full message. For example, responseTo sits at 8 in the message and at 4
      // here.
      byte[] reply = new byte[Integer.reverseBytes(in.readInt()) - 4];
      in.readFully(reply);
      ByteBuffer header = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
      assertEquals(7, header.getInt(4)); // responseTo
      assertEquals(MongoOp.OP_REPLY, header.getInt(8));
      assertEquals(1, header.getInt(28)); // numberReturned
      // The document follows OP_REPLY's 36-byte prefix of header, flags, cursor id, startingFrom
      // and numberReturned, which is offset 32 in this buffer.
      return new RawBsonDocument(reply, 32, reply.length - 32);
    }
  }

  @Test
  void signIn() {
    try (MongoClient wrong = client(server, "scott:wrong@")) {
      MongoSecurityException e = assertThrows(MongoSecurityException.class,
          () -> wrong.getDatabase("scott").runCommand(new Document("ping", 1)));
      // The driver wraps the server's authentication failure, code 3051, in a security exception.
      assertEquals(3051, ((MongoCommandException) e.getCause()).getErrorCode());
    }
    try (MongoClient anonymous = client(server, "")) {
      // Without credentials, reading a collection is refused with 3053.
      assertEquals(3053, code(() -> anonymous.getDatabase("scott").getCollection("emp").find().first()));
    }
    // The shared client is refused on database hr with 3052.
    assertEquals(3052, code(() -> client.getDatabase("hr").getCollection("emp").find().first()));
  }

  @Test
  void listDatabases() {
    assertEquals(Set.of("admin", "hr", "scott"), client.listDatabaseNames().into(new HashSet<>()));
  }

  @Test
  void insertFindGetMoreKillCursors() {
    MongoCollection<Document> coll = db.getCollection("emp");
    List<Document> docs = new ArrayList<>();
    for (int i = 0; i < 10; i++)
      docs.add(new Document("n", i).append("dept", i % 3));
    // Only the first document gets a chosen _id; the driver generates the others.
    docs.get(0).put("_id", "first");
    coll.insertMany(docs);
    assertEquals("first", coll.find(Filters.eq("n", 0)).first().get("_id"));

    List<Object> found = new ArrayList<>();
    // n >= 2 in descending order is 9 to 2. Skipping one and limiting to six leaves 8 down to 3,
    // and a batchSize of 2 forces several getMore calls.
    coll.find(Filters.gte("n", 2)).sort(Sorts.descending("n")).skip(1).limit(6)
        .projection(Projections.include("n")).batchSize(2).forEach(d -> {
          // The projection keeps _id next to the included n.
          assertEquals(Set.of("_id", "n"), d.keySet());
          found.add(d.get("n"));
        });
    assertEquals(List.of(8, 7, 6, 5, 4, 3), found);

    Document cursor = db.runCommand(new Document("find", "emp").append("batchSize", 2)).get("cursor", Document.class);
    long id = cursor.getLong("id");
    assertEquals(2, cursor.getList("firstBatch", Document.class).size());
    try (MongoClient hr = client(server, "hr:oracle@")) {
      // A getMore on this cursor id from the hr user is refused with 3052.
      assertEquals(3052, code(() -> hr.getDatabase("hr").runCommand(new Document("getMore", id).append("collection", "emp"))));
    }
    Document killed = db.runCommand(new Document("killCursors", "emp").append("cursors", List.of(id)));
    assertEquals(List.of(id), killed.getList("cursorsKilled", Long.class));
    // Once killed, the cursor id is unknown and getMore fails with 3006.
    assertEquals(3006, code(() -> db.runCommand(new Document("getMore", id).append("collection", "emp"))));
  }

  @Test
  void aggregate() throws SQLException {
    MongoCollection<Document> coll = db.getCollection("sales");
    coll.insertMany(List.of(new Document("item", "a").append("qty", 2), new Document("item", "b").append("qty", 5),
        new Document("item", "a").append("qty", 4), new Document("item", "c").append("qty", 1)));
    // qty > 1 drops item c. Item a totals 2+4=6 and b totals 5, sorted descending, and batchSize 1
    // makes the second row arrive through getMore.
    List<Document> totals = coll.aggregate(List.of(Aggregates.match(Filters.gt("qty", 1)),
        Aggregates.group("$item", Accumulators.sum("total", "$qty")), Aggregates.sort(Sorts.descending("total"))))
        .batchSize(1).into(new ArrayList<>());
    assertEquals(List.of(new Document("_id", "a").append("total", 6), new Document("_id", "b").append("total", 5)), totals);
    // The $sql statement runs directly, and its numeric column comes back as a double.
    assertEquals(List.of(new Document("N", 2.0)),
        db.aggregate(List.of(new Document("$sql", new Document("statement", "SELECT 2 AS N")))).into(new ArrayList<>()));
    // a stage after $sql that is refused: the $sql stage's connection is closed
    try (Connection sa = DriverManager.getConnection("jdbc:h2:mem:mongo", "sa", "sa")) {
      String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
      // Counts H2 sessions so that the failing pipeline can be shown to leave no extra session
      // open.
      int before = count(sa, sessions);
      assertThrows(MongoCommandException.class, () -> db.aggregate(List.of(new Document("$sql",
          new Document("statement", "SELECT 2 AS N")), new Document("$nope", 1))).first());
      assertEquals(before, count(sa, sessions));
    }
  }

  /**
   * Returns the first column of the first row and expects the query to yield at least one row.
   */
  static int count(Connection conn, String query) throws SQLException {
    try (ResultSet rs = conn.createStatement().executeQuery(query)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  void unknownCommand() {
    assertEquals(3005, code(() -> db.runCommand(new Document("fooBar", 1))));
    // The ping after the failure shows that the connection is still usable.
    assertEquals(1.0, db.runCommand(new Document("ping", 1)).getDouble("ok"));
  }
}
