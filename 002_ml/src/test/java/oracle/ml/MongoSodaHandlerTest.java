package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleDataSource;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.HashFuncs;
import oracle.ml.agg.DBStageResult;
import oracle.ml.agg.PipelineStage;
import oracle.sql.json.OracleJsonFactory;

class MongoSodaHandlerTest {

  static final String URL = "jdbc:h2:mem:sodatest;DB_CLOSE_DELAY=-1";
  static OracleDataSource ds;
  static MongoContext ctx;
  static MongoSodaManager manager;

  @BeforeAll
  static void setUp() throws SQLException {
    OracleDataSource.createUser(URL, "sa", "", "scott", "tiger");
    ds = new OracleDataSource(URL, "scott", "tiger");
    MongoConnectionManager cm = new MongoConnectionManager() {
      public List<String> getUsers() { return List.of("SCOTT", "HR"); }
      public Connection getConnection(String user) throws SQLException { return ds.getConnection(); }
      public boolean authenticate(String user, char[] pwd) { return true; }
      public String getHost() { return "localhost"; }
      public long getMaxTCPConnections() { return Long.MAX_VALUE; }
      public long getMaxTCPConnectionRate() { return Long.MAX_VALUE; }
      public long getRequestRate() { return Long.MAX_VALUE; }
    };
    MongoSharedServices shared = new MongoSharedServices(new MongoConfiguration(new Properties()), cm, null, null, null);
    ctx = new MongoContext(shared, "test");
    manager = new MongoSodaManager(shared, shared.getMongoServer(), new MetricsCollector(), new JsonFactoryProvider(),
        new OracleJsonFactory(), new BsonCodecFactory(), null, ctx);
    manager.setConnection(ds.getConnection());
  }

  static List<BsonDocument> docs(String... json) {
    List<BsonDocument> list = new ArrayList<>();
    for (String s : json) {
      list.add(BsonDocument.parse(s));
    }
    return list;
  }

  /* documents of the collection, read in batches of 2 */
  static List<BsonDocument> readAll(MongoSodaHandler handler, String coll) throws MongoSodaException {
    MongoCursor cursor = handler.openCursor(manager.assignCursor(), coll);
    List<BsonDocument> all = new ArrayList<>();
    MongoResponse resp = new MongoResponse();
    boolean done = false;
    boolean first = true;
    while (!done) {
      done = resp.fillFromCursor(cursor, 2, ctx);
      resp.makeCursorBody(true, first);
      List<BsonValue> batch = resp.getBody().getDocument("cursor").getArray(first ? "firstBatch" : "nextBatch");
      assertTrue(batch.size() <= 2);
      batch.forEach(v -> all.add(v.asDocument()));
      resp.reset();
      first = false;
    }
    return all;
  }

  @Test
  void insertAndReadInBatches() throws MongoSodaException {
    MongoSodaHandler handler = manager.getHandler("scott");
    assertEquals(5, handler.insert("c.1", docs("{a: 1}", "{_id: 'x', l: {$numberLong: '5'}}",
        "{a: {$date: 1000}, _id: 3}", "{d: {$numberDecimal: '1.5'}}", "{_id: {k: 1}}")));
    MongoSodaException dup = assertThrows(MongoSodaException.class, () -> handler.insert("c.1", docs("{_id: 'x'}")));
    assertEquals(11000, dup.getErrorCode());

    List<BsonDocument> all = readAll(handler, "c.1");
    assertEquals(5, all.size());
    assertTrue(all.get(0).get("_id").isObjectId());
    assertEquals(BsonDocument.parse("{_id: 'x', l: {$numberLong: '5'}}"), all.get(1));
    assertEquals("_id", all.get(2).getFirstKey());
    assertEquals(BsonDocument.parse("{_id: 3, a: {$date: 1000}}"), all.get(2));
    assertEquals(BsonDocument.parse("{_id: {k: 1}}"), all.get(4));
    assertTrue(readAll(handler, "missing").isEmpty());
  }

  @Test
  void transactionCommitsOrAborts() throws MongoSodaException {
    manager.getHandler("scott").insert("t", docs("{_id: 0}"));
    for (long txn = 1; txn <= 2; txn++) {
      BsonDocument cmd = BsonDocument.parse("{insert: 't', lsid: {id: {$binary: {base64: 'AAECAwQFBgcICQoLDA0ODw==',"
          + " subType: '04'}}}, txnNumber: {$numberLong: '" + txn + "'}, autocommit: false, startTransaction: true}");
      assertTrue(manager.setTransaction(cmd, "scott", ctx));
      MongoSodaHandler txnHandler = manager.getHandler("scott");
      txnHandler.insert("t", docs("{_id: " + txn + "}"));
      assertEquals(txn + 1, readAll(txnHandler, "t").size());
      manager.endTransaction(cmd, txn == 1);

      assertFalse(manager.setTransaction(BsonDocument.parse("{find: 't'}"), "scott", ctx));
      // the first transaction committed, the second aborted
      assertEquals(2, readAll(manager.getHandler("scott"), "t").size());
    }
  }

  @Test
  void pipelineOverCollection() throws MongoSodaException {
    MongoSodaHandler handler = manager.getHandler("scott");
    handler.insert("sales", docs("{item: 'a', qty: 2}", "{item: 'b', qty: 5}", "{item: 'a', qty: 4}", "{item: 'c', qty: 1}"));
    long id = manager.assignCursor();
    DBStageResult src = new DBStageResult();
    src.setCursor(handler.openCursor(id, "sales"));
    PipelineStage last = PipelineStage.createStage("$match", BsonDocument.parse("{qty: {$gt: 1}}"), src);
    last = PipelineStage.createStage("$group", BsonDocument.parse("{_id: '$item', total: {$sum: '$qty'}}"), last);
    last = PipelineStage.createStage("$sort", BsonDocument.parse("{total: -1}"), last);
    MongoCursor cursor = new MongoCursor(id, handler, "sales", last);
    List<BsonDocument> out = new ArrayList<>();
    while (cursor.hasNext()) {
      out.add(cursor.next());
    }
    assertEquals(docs("{_id: 'a', total: 6}", "{_id: 'b', total: 5}"), out);
  }

  @Test
  void listDatabasesNamesUsersAndAdmin() throws MongoSodaException {
    MongoCursor cursor = manager.listDatabases(ctx);
    List<BsonDocument> names = new ArrayList<>();
    for (BsonDocument doc = cursor.next(); doc != null; doc = cursor.next()) {
      names.add(doc);
    }
    assertEquals(docs("{name: 'scott'}", "{name: 'hr'}", "{name: 'admin'}"), names);
  }

  @Test
  void credentialsUpdatedThenReduced() throws Exception {
    MongoSodaHandler handler = manager.getHandler("scott");
    byte[] uid = {7};
    assertNull(handler.getCredential("u1", "SCRAM-SHA-256")); // creates the users table
    try (PreparedStatement ps = handler.getConnection().prepareStatement(
        "INSERT INTO SODA_USERS (ID, USER_NAME, CRED_TYPE) VALUES (?, 'u1', 'USER')")) {
      ps.setBytes(1, uid);
      ps.executeUpdate();
    }
    HashFuncs hasher = new HashFuncs();
    String digest = MongoUser.computeMongoDigest(hasher, "u1", "pwd");
    MongoServer.updateCredentials(handler, hasher, "u1", uid, "pwd", digest, 7, false);
    assertEquals(digest, handler.getCredential("u1", "MONGODB-CR").credential);
    assertTrue(handler.getCredential("u1", "SCRAM-SHA-1").credential.length() > 20);
    String sha256 = handler.getCredential("u1", "SCRAM-SHA-256").credential;

    // keep SCRAM-SHA-256 only; credbits 0 then renews the remaining credentials alone
    MongoServer.reduceCredentials(handler, "u1", uid, 4);
    assertNull(handler.getCredential("u1", "MONGODB-CR").credential);
    assertNull(handler.getCredential("u1", "SCRAM-SHA-1").credential);
    MongoServer.updateCredentials(handler, hasher, "u1", uid, "new", MongoUser.computeMongoDigest(hasher, "u1", "new"), 0, false);
    assertNull(handler.getCredential("u1", "MONGODB-CR").credential);
    assertNotEquals(sha256, handler.getCredential("u1", "SCRAM-SHA-256").credential);

    MongoSodaException e = assertThrows(MongoSodaException.class, () -> MongoServer.reduceCredentials(handler, "u1", uid, 6));
    assertEquals(3015, e.getErrorCode());
    assertNotNull(handler.getCredential("u1", "SCRAM-SHA-256").credential);
  }
}
