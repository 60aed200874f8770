/*
 * Checks aggregation stages on an in-memory H2 database. The five collection holds _id 0 to 4 for
 * $sample and $indexStats. docs holds one document rich in arrays and subdocuments and one with
 * only s, which exercises projections and accumulators over missing or string fields.
 */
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

/** $sample, $indexStats, $project, $count and $group accumulators through the aggregate command. */
class MongoAggregateStagesTest extends MongoTestServer {
  static MongoCollection<Document> coll, docs;

  @BeforeAll
  static void start() throws Exception {
    open("db.url=jdbc:h2:mem:aggstages;DB_CLOSE_DELAY=-1");
    coll = db.getCollection("five");
    for (int i = 0; i < 5; i++)
      coll.insertOne(new Document("_id", i));
    docs = db.getCollection("docs");
    docs.insertOne(Document.parse("{_id: 1, i: 3, a: [1, 2, 3], b: [{x: 1, y: 1}, {x: 2, y: 2}], o: {p: 1, q: 2}, s: 'x'}"));
    docs.insertOne(Document.parse("{_id: 2, s: 'y'}"));
  }

  /**
   * Parses each stage from its relaxed JSON text and runs the whole pipeline on docs, collecting
   * every result.
   */
  static List<Document> agg(String... stages) {
    List<Document> pipeline = new ArrayList<>();
    for (String stage : stages)
      pipeline.add(Document.parse(stage));
    return docs.aggregate(pipeline).into(new ArrayList<>());
  }

  /**
   * Asserts that $sample returns no duplicate and only existing ids, then returns the distinct
   * set.
   */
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
    // A size above the collection's five documents returns all five, not ten.
    assertEquals(5, sample(10).size());
    // A non-numeric size is rejected with code 3016.
    assertEquals(3016, code(() -> sample("two")));
  }

  @Test
  void indexStats() {
    assertEquals(List.of(new Document("name", "_id_").append("key", new Document("_id", 1))),
        coll.aggregate(List.of(new Document("$indexStats", new Document()))).into(new ArrayList<>()));
  }

  @Test
  void projectStage() {
    assertEquals(Document.parse("{b: [{x: 1, y: 1}, {x: 2, y: 2}], a: 3}"), agg("{$project: {_id: 0, b: 1, a: {$size: '$a'}}}").get(0));
    // Result 1 is the second document, which keeps only s once _id is excluded.
    assertEquals(Document.parse("{s: 'y'}"), agg("{$project: {_id: 0}}").get(1));
    assertEquals(Document.parse("{x: 3}"), agg("{$replaceWith: {x: '$i'}}", "{$project: {x: 1}}").get(0));
    // Dotted paths into an array of subdocuments keep both listed fields of each element.
    assertEquals(Document.parse("{o: {p: 1, q: 2}, b: [{x: 1, y: 1}, {x: 2, y: 2}]}"), agg("{$project: {_id: 0, 'o.p': 1, 'o.q': 1, 'b.x': 1, 'b.y': 1}}").get(0));
  }

  @Test
  void countAndAccumulators() {
    // $count over zero matches yields no document at all, not n: 0.
    assertEquals(List.of(), agg("{$match: {x: 99}}", "{$count: 'n'}"));
    assertEquals(Document.parse("{_id: null, max: null, min: null}"), agg("{$group: {_id: null, max: {$max: '$s'}, min: {$min: '$s'}}}").get(0));
    assertEquals(Document.parse("{_id: null, avg: null}"), agg("{$group: {_id: null, avg: {$avg: '$s'}}}").get(0));
    // The second document has no o, so only the first document's o.p of 1 is pushed.
    assertEquals(Document.parse("{_id: null, p: [1]}"), agg("{$group: {_id: null, p: {$push: '$o.p'}}}").get(0));
  }
}
