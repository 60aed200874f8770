/*
 * Runs MongoSodaHandler inserts and cursor reads against an in-memory H2 database. setUp runs once
 * for the class: it creates user scott with its own schema and wires a MongoSodaManager to a
 * connection manager that accepts any password and serves every user from one data source. It also
 * gives the manager a single connection. readAll reads a collection the way a client would, in
 * batches of at most two, so the test checks batch paging as well as the stored documents.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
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
import oracle.sql.json.OracleJsonFactory;

class MongoSodaHandlerTest {

  /**
   * In H2, DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so
   * later connections still see the user made in setUp.
   */
  static final String URL = "jdbc:h2:mem:sodatest;DB_CLOSE_DELAY=-1";
  static OracleDataSource ds;
  static MongoContext ctx;
  static MongoSodaManager manager;

  @BeforeAll
  static void setUp() throws SQLException {
    OracleDataSource.createUser(URL, "sa", "", "scott", "tiger");
    ds = new OracleDataSource(URL, "scott", "tiger");
    // Every limit is Long.MAX_VALUE, so no connection or rate limit gets in the way of the test.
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
    // Each read opens a fresh cursor id from the manager.
    MongoCursor cursor = handler.openCursor(manager.assignCursor(), coll);
    List<BsonDocument> all = new ArrayList<>();
    MongoResponse resp = new MongoResponse();
    boolean done = false;
    boolean first = true;
    while (!done) {
      // The result of fillFromCursor ends the loop, but the batch it just filled is still read
      // below before the loop exits.
      done = resp.fillFromCursor(cursor, 2, ctx);
      // The first response names its array firstBatch and later ones nextBatch, following the flag
      // passed here.
      resp.makeCursorBody(true, first);
      List<BsonValue> batch = resp.getBody().getDocument("cursor").getArray(first ? "firstBatch" : "nextBatch");
      assertTrue(batch.size() <= 2);
      batch.forEach(v -> all.add(v.asDocument()));
      // The same response object is reused, so it is reset before the next batch is filled.
      resp.reset();
      first = false;
    }
    return all;
  }

  @Test
  void insertAndReadInBatches() throws MongoSodaException {
    MongoSodaHandler handler = manager.getHandler("scott");
    // The five ids take several forms: none (so one must be generated), a string, an int given
    // after another field, none again, and a subdocument.
    assertEquals(5, handler.insert("c.1", docs("{a: 1}", "{_id: 'x', l: {$numberLong: '5'}}",
        "{a: {$date: 1000}, _id: 3}", "{d: {$numberDecimal: '1.5'}}", "{_id: {k: 1}}")));
    MongoSodaException dup = assertThrows(MongoSodaException.class, () -> handler.insert("c.1", docs("{_id: 'x'}")));
    // A second insert with the repeated _id 'x' must fail with error code 11000.
    assertEquals(11000, dup.getErrorCode());

    List<BsonDocument> all = readAll(handler, "c.1");
    assertEquals(5, all.size());
    // Documents come back in insertion order; the first had no _id, so the one it was given is an
    // ObjectId.
    assertTrue(all.get(0).get("_id").isObjectId());
    assertEquals(BsonDocument.parse("{_id: 'x', l: {$numberLong: '5'}}"), all.get(1));
    // _id is moved to the front even though the input listed field a first.
    assertEquals("_id", all.get(2).getFirstKey());
    assertEquals(BsonDocument.parse("{_id: 3, a: {$date: 1000}}"), all.get(2));
    assertEquals(BsonDocument.parse("{_id: {k: 1}}"), all.get(4));
    // A collection that was never written reads as empty rather than failing.
    assertTrue(readAll(handler, "missing").isEmpty());

    // a cursor cut off by its session's end is incomplete only if rows remained
    MongoCursor part = handler.openCursor(manager.assignCursor(), "c.1");
    MongoCursor read = handler.openCursor(manager.assignCursor(), "c.1");
    while (read.next() != null) {
    }
    part.setIncomplete();
    read.setIncomplete();
    assertThrows(MongoSodaException.class, part::next);
    assertNull(read.next());
  }
}
