/*
 * Exercises aggregation stages and expression operators end to end. run parses a JSON array into
 * documents, wraps them in a cursor-backed DBStageResult, chains each stage onto the previous one
 * with PipelineStage.createStage, and drains the last stage. json joins the outputs' JSON with ",
 * ". eval evaluates a single expression by wrapping it in a $replaceWith and cutting its value
 * back out of the output text. Most checks compare JSON text, so number types show: 8 for an
 * integer, 8.0 for a double, and decimals as $numberDecimal.
 */
package oracle.ml.agg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleDataSource;
import oracle.ml.MongoCursor;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;
import org.junit.jupiter.api.Test;

/** Stages and expressions through PipelineStage.createStage, compared as relaxed Extended JSON. */
class AggregationTest {

  /** Runs the stages (each "{$name: value}") over the documents (a JSON array). */
  static List<BsonDocument> run(String docs, String... stages) throws MongoSodaException {
    List<BsonDocument> in = new ArrayList<>();
    for (BsonValue v : BsonArray.parse(docs)) {
      in.add(v.asDocument());
    }
    DBStageResult src = new DBStageResult();
    src.setCursor(new MongoCursor(1, in));
    PipelineStage last = src;
    for (String s : stages) {
      BsonDocument st = BsonDocument.parse(s);
      // Each stage document holds one key, the stage name, and that key's value is the stage spec.
      last = PipelineStage.createStage(st.getFirstKey(), st.get(st.getFirstKey()), last);
    }
    List<BsonDocument> out = new ArrayList<>();
    while (last.hasNext()) {
      out.add(last.next());
    }
    return out;
  }

  static String json(String docs, String... stages) throws MongoSodaException {
    StringBuilder sb = new StringBuilder();
    for (BsonDocument d : run(docs, stages)) {
      sb.append(sb.length() == 0 ? "" : ", ").append(d.toJson());
    }
    return sb.toString();
  }

  /** The expression's value on doc, as JSON ("{}" when it is missing). */
  static String eval(String doc, String expr) throws MongoSodaException {
    // The expression becomes field r of a $replaceWith over a one-document array; if r is absent
    // because the expression gave nothing, an empty document is shown in its place.
    BsonValue r = run("[" + doc + "]", "{$replaceWith: {r: " + expr + "}}").get(0).get("r");
    String s = new BsonDocument("r", r == null ? new BsonDocument() : r).toJson();
    // Strips the six-character prefix {"r": and the closing brace, so {"r": 8} becomes 8.
    return s.substring(6, s.length() - 1);
  }

  static String eval(String expr) throws MongoSodaException {
    // With an empty input document every field path is missing.
    return eval("{}", expr);
  }

  @Test
  void groupProjectReplaceWith() throws Exception {
    String docs = "[{_id: 1, n: 1}, {_id: 2, n: 2}, {_id: 3, n: 4}]";
    // Over n = 1, 2, 4 the mean is 7/3 and the squared deviations sum to 14/3, so the population
    // variance is 14/9 and the sample variance 14/6.
    BsonDocument g = run(docs, "{$group: {_id: null, t: {$sum: '$n'}, sd: {$stdDevPop: '$n'}, ss: {$stdDevSamp: '$n'}}}").get(0);
    // Only _id and t are compared as JSON; the deviations are doubles and are checked within a
    // tolerance.
    assertEquals("{\"_id\": null, \"t\": 7}", new BsonDocument("_id", g.get("_id")).append("t", g.get("t")).toJson());
    assertEquals(Math.sqrt(14.0 / 9), g.getDouble("sd").getValue(), 1e-9);
    assertEquals(Math.sqrt(14.0 / 6), g.getDouble("ss").getValue(), 1e-9);
    // Including a.b keeps _id, and keeps only b inside a.
    assertEquals("{\"_id\": 1, \"a\": {\"b\": 2}}", json("[{_id: 1, a: {b: 2, c: 3}}]", "{$project: {'a.b': 1}}"));
    // Replacing with a field path makes the subdocument the whole output, so _id is dropped.
    assertEquals("{\"b\": 2, \"c\": 3}", json("[{_id: 1, a: {b: 2, c: 3}}]", "{$replaceWith: '$a'}"));
  }

  @Test
  void addFieldsBucketSort() throws Exception {
    assertEquals("{\"_id\": 1, \"tags\": \"new\"}", json("[{_id: 1, tags: ['x', 'y']}]", "{$set: {tags: 'new'}}"));
    // Setting a dotted path that runs over an array of documents sets the field in every element.
    assertEquals("{\"_id\": 1, \"a\": [{\"b\": 5}, {\"b\": 5}]}", json("[{_id: 1, a: [{b: 1}, {b: 2}]}]", "{$set: {'a.b': 5}}"));
    // The boundaries form buckets [0, 10) and [10, 20), each named by its lower bound. 0 and 5
    // fall in 0, 10 and 19 fall in 10, and -1, 20 and 25 go to 'other'.
    assertEquals("{\"_id\": 0, \"c\": 2}, {\"_id\": 10, \"c\": 2}, {\"_id\": \"other\", \"c\": 3}",
        json("[{n: -1}, {n: 0}, {n: 5}, {n: 10}, {n: 19}, {n: 20}, {n: 25}]",
            "{$bucket: {groupBy: '$n', boundaries: [0, 10, 20], default: 'other', output: {c: {$sum: 1}}}}"));
    // equal sort keys (here whole equal documents) all come out
    assertEquals("{\"k\": 0}, {\"k\": 1}, {\"k\": 1}", json("[{k: 1}, {k: 1}, {k: 0}]", "{$sort: {k: 1}}"));
  }

  @Test
  void sqlNullColumns() throws Exception {
    String url = "jdbc:h2:mem:aggsql;DB_CLOSE_DELAY=-1";
    OracleDataSource.createUser(url, "sa", "", "agg", "agg");
    // The stage has no previous stage and is handed its own connection before it is read. The
    // typed NULL columns must come out as JSON nulls, and the integer literal 2 comes back as 2.0.
    MongoStageSQL sql = (MongoStageSQL) PipelineStage.createStage("$sql", BsonDocument.parse(
        "{statement: 'SELECT CAST(NULL AS INT) N, CAST(NULL AS TIMESTAMP) T, CAST(NULL AS DOUBLE) D, 2 M'}"), null);
    sql.setSQLConnection(new OracleDataSource(url, "agg", "agg").getConnection());
    assertTrue(sql.hasNext());
    assertEquals("{\"N\": null, \"T\": null, \"D\": null, \"M\": 2.0}", sql.next().toJson());
    assertFalse(sql.hasNext());
  }

  @Test
  void numericAndAccumulatorOps() throws Exception {
    // An integer base with a positive exponent stays an integer, while a negative exponent gives
    // the double 0.5.
    assertEquals("8", eval("{$pow: [2, 3]}"));
    assertEquals("0.5", eval("{$pow: [2, -1]}"));
    // $trunc of a double keeps the double type and cuts toward zero in both directions.
    assertEquals("-2.0", eval("{$trunc: -2.7}"));
    assertEquals("2.0", eval("{$trunc: 2.7}"));
    // 1, 2 and 3 have squared deviations summing to 2, so the sample deviation is sqrt(2/2) = 1
    // and the population deviation is sqrt(2/3).
    assertEquals("1.0", eval("{$stdDevSamp: [1, 2, 3]}"));
    assertEquals(Math.sqrt(2.0 / 3), Double.parseDouble(eval("{$stdDevPop: [1, 2, 3]}")), 1e-9);
    // On a missing field $sum gives 0 but $avg gives null.
    assertEquals("0", eval("{$sum: '$missing'}"));
    assertEquals("null", eval("{$avg: '$missing'}"));
    // A non-zero fraction converts to true.
    assertEquals("true", eval("{$toBool: 0.5}"));
    // A number subtracted from a date counts as milliseconds, so 1000 steps back one second.
    assertEquals("{\"$date\": \"2019-12-31T23:59:59Z\"}", eval("{$subtract: [{$date: '2020-01-01T00:00:00Z'}, 1000]}"));
    // $mod keeps the dividend's sign, so -13 mod 9 is -4; a double dividend gives a double
    // remainder, so 7.5 mod 2 is 1.5.
    assertEquals("[-4, 1.5]", eval("[{$mod: [-13, 9]}, {$mod: [7.5, 2]}]"));
    // With no place count, $round rounds 7.8 to the integer 8.
    assertEquals("8", eval("{$round: [7.8]}"));
    // On a single field value, $max and $sum simply return that value.
    assertEquals("[7, 7]", eval("{v: 7}", "[{$max: '$v'}, {$sum: '$v'}]"));
    // Mixing a double with a decimal gives a decimal, and the results are exactly 0.05 and 0.15
    // with no binary rounding error.
    assertEquals("[{\"$numberDecimal\": \"0.05\"}, {\"$numberDecimal\": \"0.15\"}]",
        eval("[{$subtract: [0.1, {$numberDecimal: '0.05'}]}, {$add: [0.1, {$numberDecimal: '0.05'}]}]"));
    // decimal arithmetic with NaN or infinity
    assertEquals("{\"$numberDecimal\": \"NaN\"}", eval("{$multiply: [{$numberDecimal: '2'}, {$numberDouble: 'NaN'}]}"));
    // Once a decimal is seen, both accumulators give a decimal result, and the infinite double
    // carries through to -Infinity.
    assertEquals("{\"_id\": null, \"s\": {\"$numberDecimal\": \"-Infinity\"}, \"a\": {\"$numberDecimal\": \"-Infinity\"}}",
        json("[{v: {$numberDecimal: '1'}}, {v: {$numberDouble: '-Infinity'}}]", "{$group: {_id: null, s: {$sum: '$v'}, a: {$avg: '$v'}}}"));
    // a set read twice keeps each value once
    MongoAccumulator set = MongoAccumulator.getAccumulator(MongoAccumulator.ADDTOSET);
    set.addValue(new BsonInt32(1));
    // The first read's result is thrown away; the second read must still be [1], so reading does
    // not add the values again.
    set.getResult();
    assertEquals(BsonArray.parse("[1]"), set.getResult());
  }

  @Test
  void dateAndConvertOps() throws Exception {
    String jan1 = "{\"$date\": \"2020-01-01T00:00:00Z\"}";
    String jan1ms = "{\"$date\": \"2020-01-01T00:00:00.25Z\"}";
    assertEquals(jan1, eval("{$toDate: '2020-01-01T00:00:00Z'}"));
    assertEquals(jan1ms, eval("{$dateFromString: {dateString: '2020-01-01T00:00:00.250Z'}}"));
    // Subtracting one quarter steps back three calendar months.
    assertEquals(jan1, eval("{$dateSubtract: {startDate: {$toDate: '2020-04-01T00:00:00Z'}, unit: 'quarter', amount: 1}}"));
    // The .25 seconds in the date appear as 250 in the millisecond part.
    assertEquals("{\"year\": 2020, \"month\": 1, \"day\": 1, \"hour\": 0, \"minute\": 0, \"second\": 0, \"millisecond\": 250}",
        eval("{d: " + jan1ms + "}", "{$dateToParts: {date: '$d'}}"));
    assertEquals(jan1ms, eval("{$dateFromParts: {year: 2020, month: 1, day: 1, millisecond: 250}}"));
    // Month 13 rolls over into January of the following year.
    assertEquals(jan1, eval("{$dateFromParts: {year: 2019, month: 13}}"));
    assertEquals("42", eval("{$convert: {input: '42', to: 'int'}}"));
    // The to field accepts a numeric type code as well as a name; here it yields the string "7".
    assertEquals("\"7\"", eval("{$convert: {input: 7, to: 2}}"));
    assertEquals(jan1, eval("{$convert: {input: '2020-01-01T00:00:00Z', to: 'date'}}"));
    // onError supplies the value when a conversion fails.
    assertEquals("-1", eval("{$convert: {input: 'x', to: 'int', onError: -1}}"));
    // The string form shows milliseconds even when they are zero.
    assertEquals("\"2020-01-01T00:00:00.000Z\"", eval("{$toString: " + jan1 + "}"));
    assertEquals("false", eval("{$isNumber: '$missing'}"));
    // A missing field has type 'missing'; the $map covers eleven kinds of value, one for each name
    // in the expected list.
    assertEquals("[\"missing\", [\"int\", \"string\", \"double\", \"long\", \"decimal\", \"bool\", \"null\", \"date\", \"objectId\", \"array\", \"object\"]]",
        eval("[{$type: '$missing'}, {$map: {input: [1, 'x', 1.5, {$numberLong: '1'}, {$numberDecimal: '1'}, true, null, " + jan1
            + ", {$oid: '000000000000000000000000'}, [], {a: 1}], in: {$type: '$$this'}}}]"));
    String dt = "{dt: {$date: '2014-01-01T08:15:39.736Z'}}";
    assertEquals("4", eval(dt, "{$dayOfWeek: '$dt'}"));
    assertEquals("0", eval(dt, "{$week: '$dt'}"));
    assertEquals("1", eval(dt, "{$isoWeek: '$dt'}"));
    // The +04:30 offset moves 08:15 to 12:45. %z prints the offset as +0430, %Z as minutes (270),
    // and %% as a literal percent sign.
    assertEquals("\"2014-01-01 12:45:39.736 001 4 3 00 01 2014 +0430 +270 %\"", eval(dt,
        "{$dateToString: {format: '%Y-%m-%d %H:%M:%S.%L %j %w %u %U %V %G %z %Z %%', date: '$dt', timezone: '+04:30'}}"));
    // A missing dateString gives null rather than an error.
    assertEquals("null", eval("{$dateFromString: {dateString: '$missing'}}"));
    // Each unit counts the boundaries crossed, not the time elapsed: the two instants are only 600
    // ms apart, yet every unit from year down to second gives 1.
    assertEquals("[1, 1, 1, 1, 1, 1, 1, 1]", eval("{$map: {input: ['year', 'quarter', 'month', 'week', 'day', 'hour', 'minute', 'second'],"
        + " in: {$dateDiff: {startDate: {$toDate: '2022-12-31T23:59:59.500Z'}, endDate: {$toDate: '2023-01-01T00:00:00.100Z'}, unit: '$$this'}}}}"));
    // The double 0.1 converts to the decimal 0.1, not to its longer binary expansion.
    assertEquals("{\"$numberDecimal\": \"0.1\"}", eval("{$toDecimal: 0.1}"));
    // onNull is used when the date is missing. Without a timezone the string ends in Z; with a
    // named timezone the time is shifted and has no zone suffix.
    assertEquals("[\"none\", \"2020-01-01T00:00:00.000Z\", \"2020-01-01T01:00:00.000\"]", eval("[{$dateToString: {date: '$missing', onNull: 'none'}},"
        + " {$dateToString: {date: " + jan1 + "}}, {$dateToString: {date: " + jan1 + ", timezone: 'Europe/Paris'}}]"));
    // A string with no offset is read as UTC, an explicit timezone shifts the time back by its
    // offset, and a format parses day/month/year, so all four give the same instant.
    assertEquals("[" + jan1 + ", " + jan1 + ", " + jan1 + ", " + jan1 + "]", eval("[{$dateFromString: {dateString: '2020-01-01T00:00:00'}},"
        + " {$dateFromString: {dateString: '2020-01-01T01:00:00', timezone: '+01:00'}},"
        + " {$dateFromString: {dateString: '01/01/2020', format: '%d/%m/%Y'}}, {$toDate: '2020-01-01T00:00:00'}]"));
  }

  @Test
  void emptyObjectLiteral() throws Exception {
    // An empty document inside an expression is kept as a literal value, not read as an operator.
    assertEquals("{\"a\": {}}", eval("{a: {}}"));
  }

  @Test
  void arrayOps() throws Exception {
    // as names the variable that cond uses; without it, $map binds $$this.
    assertEquals("[3, 4]", eval("{$filter: {input: [1, 2, 3, 4], as: 'x', cond: {$gt: ['$$x', 2]}}}"));
    assertEquals("[10, 20]", eval("{$map: {input: [1, 2], in: {$multiply: ['$$this', 10]}}}"));
    // $range stops before its end value, so step -2 from 5 gives 5, 3, 1; a step that points away
    // from the end gives an empty array.
    assertEquals("[5, 3, 1]", eval("{$range: [5, 0, -2]}"));
    assertEquals("[]", eval("{$range: [0, 5, -1]}"));
    assertEquals("[0, 2]", eval("{$range: [0, 4, 2]}"));
    String doc = "{a: [1, 2, 3], kv: [['a', 1], ['b', 2]]}";
    assertEquals("[true, {\"a\": 1, \"b\": 2}]", eval(doc, "[{$isArray: '$a'}, {$arrayToObject: '$kv'}]"));
    // A negative index counts from the end, so -1 is the last element.
    assertEquals("3", eval(doc, "{$arrayElemAt: ['$a', -1]}"));
    // $zip stops at the shortest input unless useLongestLength pads the shorter ones with null; an
    // empty input gives an empty result.
    assertEquals("[[[1, 2]], [[1, 3], [2, null]], []]", eval("[{$zip: {inputs: [[1], [2]]}},"
        + " {$zip: {inputs: [[1, 2], [3]], useLongestLength: true}}, {$zip: {inputs: [[], [1, 2]]}}]"));
    // A zero step is rejected with an error.
    assertThrows(MongoSodaException.class, () -> eval("{$range: [5, 0, 0]}"));
    // Set operators drop duplicates, so the repeated 'a' and 1 each come out once.
    assertEquals("[\"a\"]", eval("{$setDifference: [['a', 'b', 'a'], ['b']]}"));
    assertEquals("[1]", eval("{$setIntersection: [[1, 2, 1], [1, 3]]}"));
  }

  @Test
  void stringAndRegexOps() throws Exception {
    // The i option lets pattern B match the lowercase b.
    assertEquals("true", eval("{$regexMatch: {input: 'abc', regex: {$regularExpression: {pattern: 'B', options: 'i'}}}}"));
    // chars may come from a field path, and trimming works from both ends.
    assertEquals("\"hi\"", eval("{s: 'xxhixx', c: 'x'}", "{$trim: {input: '$s', chars: '$c'}}"));
    assertEquals("\"hi\"", eval("{$trim: {input: '--hi-', chars: '-'}}"));
    // Trimming a string of only whitespace leaves an empty string, not null.
    assertEquals("\"\"", eval("{$rtrim: {input: '  '}}"));
    // A trailing separator yields a trailing empty string.
    assertEquals("[\"a\", \"b\", \"\"]", eval("{$split: ['a,b,', ',']}"));
    // A length that runs past the end is cut off at the end of the string.
    assertEquals("\"ello\"", eval("{$substrCP: ['Hello', 1, 10]}"));
    // $substr with a negative length takes the rest of the string.
    assertEquals("[\"ello\", \"ello\"]", eval("[{$substrBytes: ['Hello', 1, 10]}, {$substr: ['Hello', 1, -1]}]"));
    assertEquals("-1", eval("{$strcasecmp: ['apple', 'cherry']}"));
    // The end index may go past the string's length.
    assertEquals("2", eval("{$indexOfBytes: ['abc', 'c', 0, 10]}"));
    // $literal keeps '$10' from being read as a field path.
    assertEquals("\"cost: $10\"", eval("{$replaceOne: {input: 'cost: X', find: 'X', replacement: {$literal: '$10'}}}"));
  }

  @Test
  void missingFields() throws Exception {
    // A missing value counts as false in a condition, so $and gives false, $not gives true, and
    // $cond and $switch take their else branch.
    assertEquals("false", eval("{$and: ['$missing']}"));
    assertEquals("true", eval("{$not: ['$missing']}"));
    assertEquals("2", eval("{$cond: ['$missing', 1, 2]}"));
    assertEquals("2", eval("{$switch: {branches: [{case: '$missing', then: 1}], default: 2}}"));
    // With a missing cond, $filter keeps no element.
    assertEquals("[]", eval("{$filter: {input: [1], cond: '$missing'}}"));
    // These string and array operators give null for a missing input, except $substrCP, which
    // gives an empty string.
    assertEquals("null", eval("{$concat: ['a', '$missing']}"));
    assertEquals("\"\"", eval("{$substrCP: ['$missing', 0, 1]}"));
    assertEquals("null", eval("{$trim: {input: '$missing'}}"));
    assertEquals("null", eval("{$range: [0, '$missing']}"));
    assertEquals("null", eval("{$sortArray: {input: '$missing', sortBy: {v: 1}}}"));
    // A field whose expression is missing is left out of the $replaceWith output rather than set
    // to null.
    assertEquals("{\"a\": 1}", json("[{_id: 1}]", "{$replaceWith: {r: '$missing', a: 1}}"));
    // Inside an array literal, a missing value becomes null.
    assertEquals("[3, null]", eval("{i: 3}", "['$i', '$missing']"));
  }

  @Test
  void operatorsLeaveTheirInput() throws Exception {
    // Every operator reads a, b or the root document, and the output also copies a, b and x as
    // they were; the check below fails if any operator sorted, deduplicated or appended to its
    // input in place.
    BsonDocument d = run("[{a: [{v: 2}, {v: 1}], b: [1, 2], x: 1}]", "{$replaceWith: {"
        + "s: {$sortArray: {input: '$a', sortBy: {v: 1}}}, i: {$setIntersection: ['$b', [2]]},"
        + "m: {$map: {input: '$b', as: 'e', in: 0}}, c: {$concatArrays: ['$b', [3]]},"
        + "f: {$setField: {field: 'x', input: '$$ROOT', value: 5}}, u: {$unsetField: {field: 'x', input: '$$ROOT'}},"
        + "a: '$a', b: '$b', x: '$x'}}").get(0);
    assertEquals(BsonDocument.parse("{s: [{v: 1}, {v: 2}], i: [2], m: [0, 0], c: [1, 2, 3], a: [{v: 2}, {v: 1}], b: [1, 2], x: 1}"),
        new BsonDocument("s", d.get("s")).append("i", d.get("i")).append("m", d.get("m")).append("c", d.get("c"))
            .append("a", d.get("a")).append("b", d.get("b")).append("x", d.get("x")));
    // $setField yields a copy with x set to 5 and $unsetField a copy without x, while the copied x
    // field above stays 1.
    assertEquals(5, d.getDocument("f").getInt32("x").getValue());
    assertFalse(d.getDocument("u").containsKey("x"));
  }
}
