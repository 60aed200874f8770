/*
 * Checks the $match and $sort stages against small in-memory document sets. run parses each JSON
 * string into a document and feeds the list, through a cursor-backed DBStageResult, into one stage
 * built by PipelineStage.createStage. It then returns the _id of each output document in the order
 * the stage yields them. match runs a filter over the four shared DOCS, so each expected id list
 * also fixes the order, which for $match is the input order. The sort test builds its own
 * documents to pin down the ordering across value types.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

import oracle.ml.agg.DBStageResult;
import oracle.ml.agg.PipelineStage;

class BsonJsonUtilsTest {

  /**
   * One field takes many forms across these documents: a is an int in 1, a double in 2, an
   * explicit null in 3 and missing in 4. s is a string in 1 and 2 but a number in 3, and only 1
   * and 2 carry arrays.
   */
  static final String[] DOCS = {
      "{_id: 1, a: 1, tags: ['x', 'y'], items: [{k: 'p', n: 2}, {k: 'q', n: 5}], s: 'Apple'}",
      "{_id: 2, a: 2.0, tags: [], items: [{k: 'p', n: 7}], s: 'banana'}",
      "{_id: 3, a: null, s: 3}",
      "{_id: 4, b: {c: [1, 4]}}"};

  /**
   * Every output document must carry an int32 _id, because getInt32 is read without a check and
   * the BSON library throws when the field is absent or of another type.
   */
  static List<Integer> run(String stage, String spec, String... docs) throws MongoSodaException {
    List<BsonDocument> in = new ArrayList<>();
    for (String d : docs) {
      in.add(BsonDocument.parse(d));
    }
    DBStageResult source = new DBStageResult();
    source.setCursor(new MongoCursor(1, in));
    PipelineStage p = PipelineStage.createStage(stage, BsonDocument.parse(spec), source);
    List<Integer> ids = new ArrayList<>();
    while (p.hasNext()) {
      ids.add(p.next().getInt32("_id").getValue());
    }
    return ids;
  }

  static void match(String filter, Integer... ids) throws MongoSodaException {
    // The filter text is the assertion message, so a failure names the query that broke.
    assertEquals(List.of(ids), run("$match", filter, DOCS), filter);
  }

  @Test
  void matchOperators() throws MongoSodaException {
    // comparison across numeric types, null = missing, $exists
    match("{a: 2}", 2);
    match("{a: null}", 3, 4);
    match("{a: {$exists: true}}", 1, 2, 3);
    match("{a: {$exists: false}}", 4);
    // The range is half open: doc 2's a is 2.0, which compares equal to 2 and so fails $lt: 2.
    match("{a: {$gte: 1, $lt: 2}}", 1);
    // Even the numeric values of a do not satisfy $gt null, so no id is expected.
    match("{a: {$gt: null}}");
    // Listing null in $in brings in 3 and 4, just as a plain null equality does.
    match("{a: {$in: [2, null]}}", 2, 3, 4);
    // $nin [1] removes doc 1 and $ne null removes 3 and 4, leaving 2.
    match("{a: {$nin: [1], $ne: null}}", 2);
    // logical
    match("{$or: [{a: 1}, {'b.c': 4}]}", 1, 4);
    // $nor gives the complement of the $or above over the same four documents.
    match("{$nor: [{a: 1}, {'b.c': 4}]}", 2, 3);
    // Doc 3's numeric s fails the $type test and doc 2 fails a < 2, leaving only 1.
    match("{$and: [{s: {$type: 'string'}}, {a: {$lt: 2}}]}", 1);
    // strings and regular expressions
    match("{s: /^a/i}", 1);
    match("{s: {$regex: 'an', $options: ''}}", 2);
    // $not also keeps doc 4, where s is missing.
    match("{s: {$not: {$type: 'string'}}}", 3, 4);
    // Comparison is case sensitive: 'Apple' sorts below 'B' and 'banana' above it, while doc 3's
    // number does not match a string bound.
    match("{s: {$gt: 'B'}}", 2);
  }

  @Test
  void matchArrays() throws MongoSodaException {
    // a condition on a path matches if any array element does
    match("{'items.n': {$gt: 4}}", 1, 2);
    match("{'items.k': 'q'}", 1);
    // A numeric path step indexes into the array: items.1 is the second element, which only doc 1
    // has.
    match("{'items.1.n': 5}", 1);
    // Without $elemMatch each bound may be met by a different element: 4 satisfies > 2 and 1
    // satisfies < 3.
    match("{'b.c': {$gt: 2, $lt: 3}}", 4);
    // $elemMatch needs one element to meet every condition
    match("{'items.k': 'p', 'items.n': {$gt: 4}}", 1, 2);
    match("{items: {$elemMatch: {k: 'p', n: {$gt: 4}}}}", 2);
    // No single element of [1, 4] lies strictly between 2 and 3.
    match("{'b.c': {$elemMatch: {$gt: 2, $lt: 3}}}");
    // the array itself
    match("{tags: 'y'}", 1);
    // A whole-array value must equal the stored array exactly, including its order.
    match("{tags: ['x', 'y']}", 1);
    match("{tags: {$size: 0}}", 2);
    // Unlike the exact-array form, $all ignores order.
    match("{tags: {$all: ['y', 'x']}}", 1);
    match("{tags: {$type: 'array'}}", 1, 2);
  }

  @Test
  void unknownOperator() {
    // An unknown operator fails with the invalid-query error code; $where is refused too, but only
    // the exception type is checked.
    MongoSodaException e = assertThrows(MongoSodaException.class, () -> match("{a: {$foo: 1}}"));
    assertEquals(MongoMessage.RR_INVALID_QUERY.getKey(), e.getErrorCode());
    assertThrows(MongoSodaException.class, () -> match("{$where: 'true'}"));
  }

  @Test
  void sortOrder() throws MongoSodaException {
    // Every document holds a different kind of v, except 3, which has none. In both directions
    // ties keep their input order: 3 (missing) comes before 4 (null), and 8 (long 2) before 9 (int
    // 2).
    String[] docs = {"{_id: 1, v: 's'}", "{_id: 2, v: 2.5}", "{_id: 3}", "{_id: 4, v: null}",
        "{_id: 5, v: {x: 1}}", "{_id: 6, v: [7, 0]}", "{_id: 7, v: true}", "{_id: 8, v: {$numberLong: '2'}}",
        "{_id: 9, v: 2}", "{_id: 10, v: {$numberDecimal: '2.6'}}", "{_id: 11, v: {$date: '2020-01-01T00:00:00Z'}}",
        "{_id: 12, v: {$oid: '5f0000000000000000000001'}}", "{_id: 13, v: {$minKey: 1}}"};
    // MinKey < missing = null < numbers (by value; an array by its least element) < string < object
    // < ObjectId < boolean < date; equal keys are all kept
    assertEquals(List.of(13, 3, 4, 6, 8, 9, 2, 10, 1, 5, 12, 7, 11), run("$sort", "{v: 1}", docs));
    // descending: an array sorts by its greatest element
    assertEquals(List.of(11, 7, 12, 5, 1, 6, 10, 2, 8, 9, 3, 4, 13), run("$sort", "{v: -1}", docs));
    // Doc 4 has no w, so it sorts first on w.x ascending; the tie at x = 2 between 1 and 3 is
    // broken by _id descending, giving 3 before 1.
    assertEquals(List.of(4, 2, 3, 1),
        run("$sort", "{'w.x': 1, _id: -1}", "{_id: 1, w: {x: 2}}", "{_id: 2, w: {x: 1}}", "{_id: 3, w: {x: 2}}", "{_id: 4}"));
  }
}
