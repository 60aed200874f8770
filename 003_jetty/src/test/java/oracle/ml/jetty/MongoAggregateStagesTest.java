package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** $sample and $indexStats through the aggregate command. */
class MongoAggregateStagesTest {
  static Server server;
  static MongoClient client;
  static MongoCollection<Document> coll;

  @BeforeAll
  static void start() throws Exception {
    Properties props = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get("mongo.properties"))) {
      props.load(reader);
    }
    props.setProperty("listener.host", "127.0.0.1");
    props.setProperty("listener.port", "0");
    props.setProperty("db.url", "jdbc:h2:mem:aggstages;DB_CLOSE_DELAY=-1");
    server = MongoServerMain.start(props);
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    client = MongoClients.create("mongodb://scott:tiger@127.0.0.1:" + port
        + "/?loadBalanced=true&retryWrites=false&authMechanism=PLAIN&authSource=$external");
    coll = client.getDatabase("scott").getCollection("five");
    for (int i = 0; i < 5; i++)
      coll.insertOne(new Document("_id", i));
  }

  @AfterAll
  static void stop() throws Exception {
    client.close();
    server.stop();
  }

  static Set<Object> sample(Object size) {
    List<Object> ids = new ArrayList<>();
    coll.aggregate(List.of(new Document("$sample", new Document("size", size)))).forEach(d -> ids.add(d.get("_id")));
    Set<Object> distinct = new HashSet<>(ids);
    assertEquals(ids.size(), distinct.size());
    assertTrue(Set.of(0, 1, 2, 3, 4).containsAll(distinct));
    return distinct;
  }

  @Test
  void sample() {
    assertEquals(2, sample(2).size());
    assertEquals(5, sample(10).size());
    assertEquals(3016, assertThrows(MongoCommandException.class, () -> sample("two")).getErrorCode());
  }

  @Test
  void indexStats() {
    assertEquals(List.of(new Document("name", "_id_").append("key", new Document("_id", 1))),
        coll.aggregate(List.of(new Document("$indexStats", new Document()))).into(new ArrayList<>()));
  }
}
