package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** $sample and $indexStats through the aggregate command. */
class MongoAggregateStagesTest extends MongoTestServer {
  static MongoCollection<Document> coll;

  @BeforeAll
  static void start() throws Exception {
    open("db.url=jdbc:h2:mem:aggstages;DB_CLOSE_DELAY=-1");
    coll = db.getCollection("five");
    for (int i = 0; i < 5; i++)
      coll.insertOne(new Document("_id", i));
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
    assertEquals(3016, code(() -> sample("two")));
  }

  @Test
  void indexStats() {
    assertEquals(List.of(new Document("name", "_id_").append("key", new Document("_id", 1))),
        coll.aggregate(List.of(new Document("$indexStats", new Document()))).into(new ArrayList<>()));
  }
}
