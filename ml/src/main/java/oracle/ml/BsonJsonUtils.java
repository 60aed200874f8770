/*
 * Provides stateless static helpers that share one ordering. rank() and compareTo() define the
 * order that the filter operators, BsonComparator and compareNumbers all rely on. values()
 * resolves a dotted path, stepping into arrays of documents; match() uses it to get the values a
 * filter condition tests, and BsonComparator uses it to find sort keys. match() splits a filter
 * into logical clauses and field conditions, then hands operator documents to evalOps and evalOp,
 * which use any() so that a condition passes when the value itself or one of its array elements
 * passes. arith() stands apart and uses only the numeric conversions in finite() and decimal().
 */
package oracle.ml;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonRegularExpression;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * BSON helpers of the aggregation engine: arithmetic keeping the numeric type,
 * MongoDB's comparison order, query filter matching and document keys.
 */
public class BsonJsonUtils {

  /* $type aliases, at the index of their BSON type number - 1 */
  private static final List<String> TYPE_NAMES = List.of("double", "string", "object", "array",
      "binData", "undefined", "objectId", "bool", "date", "null", "regex", "dbPointer", "javascript",
      "symbol", "javascriptWithScope", "int", "timestamp", "long", "decimal");

  private BsonJsonUtils() {
  }

  /**
   * Adds (multiply false) or multiplies two values keeping the BSON numeric type:
   * int32 op int32 stays int32 unless it overflows, then int64 (then double);
   * any double gives a double, any decimal128 a decimal128; date + number is a date.
   * A null operand gives null, other non-numbers NaN.
   */
  public static BsonValue arith(BsonValue a, BsonValue b, boolean multiply) {
    // Null and missing are checked first, so date + null gives null rather than NaN.
    if (a == null || b == null || a.isNull() || b.isNull()) {
      return BsonNull.VALUE;
    }
    // The number is truncated to whole milliseconds by longValue: a date of 1000 plus a double of
    // 1.9 gives 1001.
    if (!multiply && a.isDateTime() && b.isNumber()) {
      return new BsonDateTime(a.asDateTime().getValue() + b.asNumber().longValue());
    }
    if (!multiply && b.isDateTime() && a.isNumber()) {
      return new BsonDateTime(b.asDateTime().getValue() + a.asNumber().longValue());
    }
    // Anything left that is not number op number gives NaN, including date × number and date +
    // date.
    if (!a.isNumber() || !b.isNumber()) {
      return new BsonDouble(Double.NaN);
    }
    if (a.isDecimal128() || b.isDecimal128()) {
      // Example: 5 × +∞ becomes 1 × ∞ = +∞; 0 × ∞ becomes 0 × ∞ = NaN; −2 + ∞ becomes −1 + ∞ = +∞.
      // r is never 0 here, because at least one operand is NaN or infinite.
      if (!finite(a) || !finite(b)) {
        // NaN or infinity: of a finite operand only the sign counts
        double x = finite(a) ? decimal(a).signum() : a.asNumber().doubleValue();
        double y = finite(b) ? decimal(b).signum() : b.asNumber().doubleValue();
        double r = multiply ? x * y : x + y;
        return new BsonDecimal128(Double.isNaN(r) ? Decimal128.NaN : r > 0 ? Decimal128.POSITIVE_INFINITY : Decimal128.NEGATIVE_INFINITY);
      }
      BigDecimal x = decimal(a), y = decimal(b);
      // DECIMAL128 rounds to 34 significant digits, the precision Decimal128 holds.
      BigDecimal r = multiply ? x.multiply(y, MathContext.DECIMAL128) : x.add(y, MathContext.DECIMAL128);
      return new BsonDecimal128(new Decimal128(r));
    }
    if (a.isDouble() || b.isDouble()) {
      double x = a.asNumber().doubleValue(), y = b.asNumber().doubleValue();
      return new BsonDouble(multiply ? x * y : x + y);
    }
    // Only int32 and int64 reach this point, so longValue is exact.
    long x = a.asNumber().longValue(), y = b.asNumber().longValue();
    try {
      long r = multiply ? Math.multiplyExact(x, y) : Math.addExact(x, y);
      // Example: 2^30 + 2^30 = 2^31 does not fit an int, so the result is int64; int64 + int32
      // stays int64 even when small.
      if (a.isInt32() && b.isInt32() && r == (int) r) {
        return new BsonInt32((int) r);
      }
      return new BsonInt64(r);
    } catch (ArithmeticException e) {
      // (double) x * y casts x first, so the multiplication is done in double: Long.MAX_VALUE + 1
      // gives about 9.223372036854776E18.
      return new BsonDouble(multiply ? (double) x * y : (double) x + y);
    }
  }

  private static boolean finite(BsonValue v) {
    return v.isDecimal128() ? v.asDecimal128().getValue().isFinite() : Double.isFinite(v.asNumber().doubleValue());
  }

  private static BigDecimal decimal(BsonValue v) {
    if (v.isDecimal128()) {
      Decimal128 d = v.asDecimal128().getValue();
      // Any decimal zero, including negative zero, which bigDecimalValue refuses, is mapped to
      // plain zero.
      return d.doubleValue() == 0 ? BigDecimal.ZERO : d.bigDecimalValue();
    }
    if (v.isDouble()) {
      // Double.toString gives the shortest decimal form, so 0.1 becomes exactly 0.1 rather than
      // its binary expansion.
      return new BigDecimal(Double.toString(v.asDouble().getValue()));
    }
    return BigDecimal.valueOf(v.asNumber().longValue());
  }

  /* position of a value's type in MongoDB's comparison order (Java null is missing = null) */
  private static int rank(BsonValue v) {
    if (v == null) {
      return 2;
    }
    switch (v.getBsonType()) {
    case MIN_KEY: return 1;
    case NULL: case UNDEFINED: return 2;
    case INT32: case INT64: case DOUBLE: case DECIMAL128: return 3;
    case SYMBOL: case STRING: return 4;
    case DOCUMENT: return 5;
    case ARRAY: return 6;
    case BINARY: return 7;
    case OBJECT_ID: return 8;
    case BOOLEAN: return 9;
    case DATE_TIME: return 10;
    case TIMESTAMP: return 11;
    case REGULAR_EXPRESSION: return 12;
    case MAX_KEY: return 14;
    // Every other type (for example JavaScript or DBPointer) falls between regex and MaxKey, and
    // case 13 compares such values by their text.
    default: return 13;
    }
  }

  /**
   * Compares two values in MongoDB's BSON order; numbers of any type compare by value.
   * Java null counts as missing, which equals null.
   */
  public static int compareTo(BsonValue a, BsonValue b) {
    // Values of different ranks never look further, so any number sorts before any string.
    int ra = rank(a), rb = rank(b);
    if (ra != rb) {
      return Integer.compare(ra, rb);
    }
    switch (ra) {
    case 3:
      return compareNumbers(a, b);
    case 4:
      return string(a).compareTo(string(b));
    case 5: {
      // Documents are compared pair by pair in field order: first the rank of each value, then the
      // field name, then the value; when one document is a prefix of the other, the shorter one
      // comes first.
      List<Map.Entry<String, BsonValue>> x = new ArrayList<>(a.asDocument().entrySet());
      List<Map.Entry<String, BsonValue>> y = new ArrayList<>(b.asDocument().entrySet());
      for (int i = 0; i < x.size() && i < y.size(); i++) {
        int c = Integer.compare(rank(x.get(i).getValue()), rank(y.get(i).getValue()));
        c = (c != 0) ? c : x.get(i).getKey().compareTo(y.get(i).getKey());
        c = (c != 0) ? c : compareTo(x.get(i).getValue(), y.get(i).getValue());
        if (c != 0) {
          return c;
        }
      }
      return Integer.compare(x.size(), y.size());
    }
    case 6: {
      BsonArray x = a.asArray(), y = b.asArray();
      for (int i = 0; i < x.size() && i < y.size(); i++) {
        int c = compareTo(x.get(i), y.get(i));
        if (c != 0) {
          return c;
        }
      }
      return Integer.compare(x.size(), y.size());
    }
    case 7: {
      BsonBinary x = a.asBinary(), y = b.asBinary();
      // Length comes before content: 2 bytes of data sort before 3 bytes whatever the bytes are.
      // Next comes the subtype, read as unsigned, then the bytes, also unsigned.
      int c = Integer.compare(x.getData().length, y.getData().length);
      c = (c != 0) ? c : Integer.compare(x.getType() & 0xff, y.getType() & 0xff);
      return (c != 0) ? c : Arrays.compareUnsigned(x.getData(), y.getData());
    }
    case 8:
      return a.asObjectId().getValue().compareTo(b.asObjectId().getValue());
    case 9:
      return Boolean.compare(a.asBoolean().getValue(), b.asBoolean().getValue());
    case 10:
      return Long.compare(a.asDateTime().getValue(), b.asDateTime().getValue());
    case 11:
      return a.asTimestamp().compareTo(b.asTimestamp());
    case 12: {
      BsonRegularExpression x = a.asRegularExpression(), y = b.asRegularExpression();
      int c = x.getPattern().compareTo(y.getPattern());
      return (c != 0) ? c : x.getOptions().compareTo(y.getOptions());
    }
    case 13:
      return a.toString().compareTo(b.toString());
    // MinKey, MaxKey, null and missing have only one value per rank, so any two of the same rank
    // are equal.
    default: // MinKey, MaxKey, null
      return 0;
    }
  }

  private static int compareNumbers(BsonValue a, BsonValue b) {
    // Integer types are compared as longs, which stays exact past 2^53, where doubles would round.
    if ((a.isInt32() || a.isInt64()) && (b.isInt32() || b.isInt64())) {
      return Long.compare(a.asNumber().longValue(), b.asNumber().longValue());
    }
    double x = a.asNumber().doubleValue(), y = b.asNumber().doubleValue();
    if (Double.isNaN(x) || Double.isNaN(y)) {
      // NaN sorts before every other number
      return Boolean.compare(!Double.isNaN(x), !Double.isNaN(y));
    }
    // decimal() cannot represent infinity, so infinities are settled in double first.
    if (Double.isInfinite(x) || Double.isInfinite(y)) {
      return Double.compare(x, y);
    }
    // BigDecimal compares exactly across types: int64 2^53+1 against double 2^53 gives 1, not 0.
    return decimal(a).compareTo(decimal(b));
  }

  private static String string(BsonValue v) {
    return v.isSymbol() ? v.asSymbol().getSymbol() : v.asString().getValue();
  }

  /**
   * Comparator of whole values (spec null) for grouping and sets.
   */
  public static BsonComparator<BsonValue> getBsonComparator(BsonValue spec) {
    // Only a spec that is not a document or has a non-numeric direction throws; a null spec never
    // does.
    try {
      return new BsonComparator<BsonValue>(spec);
    } catch (MongoSodaException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Orders values by a sort spec ({a: 1, "b.c": -1}); an array field sorts by its
   * smallest element ascending, its largest descending. Equal keys fall back to
   * the order of the whole values, so distinct documents never compare equal.
   * Without a spec, whole values are compared.
   */
  public static class BsonComparator<T> implements Comparator<T> {
    private final String[][] paths;
    private final int[] dirs;

    public BsonComparator(BsonValue spec) throws MongoSodaException {
      // With no paths, compare goes straight to the whole-value tie-break.
      if (spec == null) {
        paths = new String[0][];
        dirs = new int[0];
        return;
      }
      if (!spec.isDocument()) {
        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, "$sort", spec.getBsonType().toString());
      }
      BsonDocument doc = spec.asDocument();
      paths = new String[doc.size()][];
      dirs = new int[doc.size()];
      int i = 0;
      for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
        if (!e.getValue().isNumber()) {
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, e.getValue().toString(), e.getKey());
        }
        paths[i] = e.getKey().split("\\.");
        // A negative number means descending; any other number, 0 included, means ascending.
        dirs[i++] = (e.getValue().asNumber().doubleValue() < 0) ? -1 : 1;
      }
    }

    @Override
    public int compare(T a, T b) {
      BsonValue x = (BsonValue) a, y = (BsonValue) b;
      for (int i = 0; i < paths.length; i++) {
        int c = compareTo(sortKey(x, i), sortKey(y, i)) * dirs[i];
        if (c != 0) {
          return c;
        }
      }
      return compareTo(x, y);
    }

    private BsonValue sortKey(BsonValue v, int i) {
      BsonValue key = null;
      boolean first = true;
      // Arrays are opened one level. Multiplying by dirs makes "< 0" mean "earlier in this
      // direction", so ascending keeps the smallest element and descending the largest: [3,1,2]
      // gives 1 up and 3 down. A missing path gives null, which sorts before every number.
      for (BsonValue c : values(v, paths[i])) {
        for (BsonValue e : (c != null && c.isArray()) ? c.asArray() : Collections.singletonList(c)) {
          // key starts as null, which is itself a comparable value (missing), so first makes sure
          // the first element is always taken.
          if (first || compareTo(e, key) * dirs[i] < 0) {
            key = e;
            first = false;
          }
        }
      }
      return key;
    }
  }

  /**
   * Puts the _id given by a SODA key (the canonical Extended JSON of the _id value)
   * as the first field of the document.
   */
  static void insertKey(BsonDocument doc, String key) {
    // The key is parsed as the value of an _id field: the key 5 yields int32 5.
    BsonValue id = BsonDocument.parse("{\"_id\": " + key + "}").get("_id");
    // The other fields are cloned before clearing so their order survives; any old _id is
    // replaced.
    BsonDocument rest = doc.clone();
    rest.remove("_id");
    doc.clear();
    doc.put("_id", id);
    doc.putAll(rest);
  }

  /* values at a dotted path: through documents, and through the elements of arrays; null for missing */
  private static List<BsonValue> values(BsonValue v, String[] steps) {
    List<BsonValue> out = new ArrayList<>();
    values(v, steps, 0, out);
    return out;
  }

  private static void values(BsonValue v, String[] steps, int i, List<BsonValue> out) {
    if (i == steps.length) {
      out.add(v);
    } else if (v != null && v.isDocument()) {
      values(v.asDocument().get(steps[i]), steps, i + 1, out);
    } else if (v != null && v.isArray()) {
      // The size is remembered to tell whether this array produced any value.
      int size = out.size();
      BsonArray array = v.asArray();
      // Documents inside the array take the same step i, so "a.b" reaches b in every element of a;
      // elements that are not documents are skipped.
      for (BsonValue e : array) {
        if (e.isDocument()) {
          values(e, steps, i, out);
        }
      }
      // A numeric step also indexes the array: for {a: [5, 6]}, "a.1" gives 6. Both this and the
      // element walk can add values.
      if (steps[i].matches("\\d+") && Integer.parseInt(steps[i]) < array.size()) {
        values(array.get(Integer.parseInt(steps[i])), steps, i + 1, out);
      }
      // If nothing was found, one null is added so the path counts as missing.
      if (out.size() == size) {
        out.add(null);
      }
    } else {
      out.add(null);
    }
  }

  /**
   * Tells whether a document matches a MongoDB query filter.
   */
  public static boolean match(BsonDocument doc, BsonDocument filter, Object unused) throws MongoSodaException {
    // Top-level entries are ANDed; the first one that fails ends the match.
    for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
      String key = e.getKey();
      BsonValue cond = e.getValue();
      boolean ok;
      switch (key) {
      case "$and":
      case "$or":
      case "$nor":
        // look for a clause that fails ($and) or matches ($or, $nor)
        boolean and = key.equals("$and"), found = false;
        for (BsonValue f : array(key, cond)) {
          // asDocument throws on a clause that is not a document.
          if (match(doc, f.asDocument(), unused) != and) {
            found = true;
            break;
          }
        }
        // For $nor the expression is (false == found), true only when no clause matched; for $or
        // it is (true == found).
        ok = and ? !found : key.equals("$or") == found;
        break;
      default:
        if (key.startsWith("$")) {
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_QUERY, key);
        }
        List<BsonValue> vals = values(doc, key.split("\\."));
        // An operator document needs a first key starting with $; {a: {b: 1}} is tested as
        // equality with a whole document.
        if (isOperators(cond)) {
          ok = evalOps(cond.asDocument(), vals);
        } else {
          ok = evalOp(cond.isRegularExpression() ? "$regex" : "$eq", cond, null, vals);
        }
      }
      if (!ok) {
        return false;
      }
    }
    return true;
  }

  private static boolean isOperators(BsonValue v) {
    return v.isDocument() && !v.asDocument().isEmpty() && v.asDocument().getFirstKey().startsWith("$");
  }

  private static BsonArray array(String op, BsonValue v) throws MongoSodaException {
    if (!v.isArray()) {
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, v.toString(), op);
    }
    return v.asArray();
  }

  private static boolean evalOps(BsonDocument ops, List<BsonValue> vals) throws MongoSodaException {
    // $options is read once here and handed to every operator; on its own it evaluates to true.
    BsonValue options = ops.get("$options");
    for (Map.Entry<String, BsonValue> e : ops.entrySet()) {
      if (!evalOp(e.getKey(), e.getValue(), options, vals)) {
        return false;
      }
    }
    return true;
  }

  /* true if a value at the path, or an element of an array there, passes the test */
  private static boolean any(List<BsonValue> vals, Predicate<BsonValue> test) {
    for (BsonValue v : vals) {
      // Missing values reach the test as null, so null-aware operators can match absent fields.
      if (test.test(v)) {
        return true;
      }
      if (v != null && v.isArray() && v.asArray().stream().anyMatch(test)) {
        return true;
      }
    }
    return false;
  }

  private static boolean evalOp(String op, BsonValue arg, BsonValue options, List<BsonValue> vals)
      throws MongoSodaException {
    switch (op) {
    case "$eq":
      // compareTo(null, BsonNull) is 0, since both rank 2, so {a: null} also matches documents
      // without a.
      return any(vals, v -> compareTo(v, arg) == 0);
    case "$ne":
      // Negating the whole $eq means that no value or array element may equal arg.
      return !evalOp("$eq", arg, null, vals);
    case "$gt":
      // Requiring the same rank keeps range tests within one type bracket: {$gt: 5} never matches
      // a string, even though strings rank above numbers.
      return any(vals, v -> rank(v) == rank(arg) && compareTo(v, arg) > 0);
    case "$gte":
      return any(vals, v -> rank(v) == rank(arg) && compareTo(v, arg) >= 0);
    case "$lt":
      return any(vals, v -> rank(v) == rank(arg) && compareTo(v, arg) < 0);
    case "$lte":
      return any(vals, v -> rank(v) == rank(arg) && compareTo(v, arg) <= 0);
    case "$in": {
      BsonArray in = array(op, arg);
      return any(vals, v -> in.stream().anyMatch(x -> x.isRegularExpression()
          ? isString(v) && pattern(x, null).matcher(string(v)).find() : compareTo(v, x) == 0));
    }
    case "$nin":
      return !evalOp("$in", arg, null, vals);
    case "$all": {
      BsonArray all = array(op, arg);
      for (BsonValue x : all) {
        if (!evalOp("$eq", x, null, vals)) {
          return false;
        }
      }
      // An empty $all matches nothing.
      return !all.isEmpty();
    }
    case "$exists": {
      boolean exists = arg.isBoolean() ? arg.asBoolean().getValue()
          : arg.isNumber() ? arg.asNumber().doubleValue() != 0 : !arg.isNull();
      // $exists looks only at the path's values, not at array elements.
      return vals.stream().anyMatch(v -> v != null) == exists;
    }
    case "$type": {
      List<BsonValue> types = arg.isArray() ? arg.asArray() : List.of(arg);
      // The alias's index plus 1 is its type number: "double" is index 0, so type 1. "number",
      // "minKey" and "maxKey" are handled separately, and numeric arguments are compared with the
      // type number directly.
      return any(vals, v -> v != null && types.stream().anyMatch(t -> t.isString()
          ? (t.asString().getValue().equals("number") ? v.isNumber()
              : t.asString().getValue().equals("minKey") ? v.getBsonType() == BsonType.MIN_KEY
              : t.asString().getValue().equals("maxKey") ? v.getBsonType() == BsonType.MAX_KEY
              : TYPE_NAMES.indexOf(t.asString().getValue()) + 1 == v.getBsonType().getValue())
          : t.isNumber() && t.asNumber().intValue() == v.getBsonType().getValue()));
    }
    case "$regex": {
      Pattern p = pattern(arg, options);
      return any(vals, v -> isString(v) && p.matcher(string(v)).find());
    }
    case "$options":
      return true; // read with $regex
    case "$size":
      // $size tests the array at the path itself, never nested elements.
      return vals.stream().anyMatch(v -> v != null && v.isArray() && v.asArray().size() == arg.asNumber().intValue());
    case "$elemMatch":
      // With an operator document each element is tested against the operators; otherwise the
      // element must be a document matching arg as a filter.
      for (BsonValue v : vals) {
        if (v != null && v.isArray()) {
          for (BsonValue e : v.asArray()) {
            if (isOperators(arg) ? evalOps(arg.asDocument(), Collections.singletonList(e))
                : e.isDocument() && match(e.asDocument(), arg.asDocument(), null)) {
              return true;
            }
          }
        }
      }
      return false;
    case "$not":
      // $not takes either a regex or an operator document and negates its result.
      return arg.isRegularExpression() ? !evalOp("$regex", arg, null, vals) : !evalOps(arg.asDocument(), vals);
    default:
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_QUERY, op);
    }
  }

  private static boolean isString(BsonValue v) {
    return v != null && (v.isString() || v.isSymbol());
  }

  private static Pattern pattern(BsonValue arg, BsonValue options) {
    String regex = arg.isRegularExpression() ? arg.asRegularExpression().getPattern() : arg.asString().getValue();
    // An explicit $options replaces the regex's own flags.
    String opts = (options != null) ? options.asString().getValue()
        : arg.isRegularExpression() ? arg.asRegularExpression().getOptions() : "";
    int flags = 0;
    for (char c : opts.toCharArray()) {
      // Option letters other than i, m, s and x add no flag.
      flags |= (c == 'i') ? Pattern.CASE_INSENSITIVE : (c == 'm') ? Pattern.MULTILINE
          : (c == 's') ? Pattern.DOTALL : (c == 'x') ? Pattern.COMMENTS : 0;
    }
    return Pattern.compile(regex, flags);
  }
}
