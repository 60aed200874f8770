/*
 * Evaluates string aggregation operators: concatenation, substring search, split, length,
 * case-insensitive comparison, substring, case conversion and literal replacement. The constructor
 * turns the argument into sub-expressions held in exprs and checks argument counts. It reads
 * positional elements from an array, or the input, find and replacement fields from a document.
 * evaluate runs those sub-expressions against the context and applies the operation chosen by
 * opType. Positions are counted in UTF-8 bytes or in code points; the index search converts them
 * to UTF-16 char indices before searching.
 */
package oracle.ml.agg.expr;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

class MongoStringOp extends MongoExpression {

  /**
   * Codes for opType; the constructor and evaluate switch on the same values.
   */
  static final int CONCAT = 0;
  static final int STR_TO_DATE = 1;
  static final int BYTES_IDX = 2;
  static final int CP_IDX = 3;
  static final int SPLIT = 4;
  static final int LEN_BYTES = 5;
  static final int LEN_CP = 6;
  static final int CASE_COMP = 7;
  static final int SUBSTR = 8;
  static final int SUBSTR_BYTES = 9;
  static final int SUBSTR_CP = 10;
  static final int TO_LOWER = 11;
  static final int TO_UPPER = 12;
  static final int REPLACE_ONE = 13;
  static final int REPLACE_ALL = 14;

  private MongoExpression[] exprs;
  /**
   * Argument count: the array length, 3 for a document, otherwise 0.
   */
  private int size;

  MongoStringOp(String op, int stype, BsonValue value) throws MongoSodaException {
    this.opType = stype;
    this.opName = op;
    BsonArray array = null;
    BsonDocument doc = null;
    size = 0;

    // A value that is neither an array nor a document leaves size 0 and exprs null, so the size
    // checks below reject it for the multi-argument operators.
    if (value.isArray()) {
      array = value.asArray();
      size = array.size();
      exprs = new MongoExpression[size];
    } else if (value.isDocument()) {
      doc = value.asDocument();
      size = 3;
      exprs = new MongoExpression[size];
    }
    switch (opType) {
      case CONCAT:
        if (size == 0)
          throw new MongoSodaException("Invalid $concat expression");
        exprs = new MongoExpression[size];
        for (int i = 0; i < size; i++)
          exprs[i] = MongoExpression.createExpression(array.get(i));
        break;
      case BYTES_IDX:
      case CP_IDX:
        if (size < 2 || size > 4)
          throw new MongoSodaException("Invalid $concat expression");

        exprs[0] = MongoExpression.createExpression(array.get(0));
        exprs[1] = MongoExpression.createExpression(array.get(1));
        if (size > 2)
          exprs[2] = MongoExpression.createExpression(array.get(2));
        if (size > 3)
          exprs[3] = MongoExpression.createExpression(array.get(3));
        break;
      case SPLIT:
        if (size != 2)
          throw new MongoSodaException("Invalid $concat expression");

        exprs[0] = MongoExpression.createExpression(array.get(0));
        exprs[1] = MongoExpression.createExpression(array.get(1));
        break;
      case LEN_BYTES:
      case LEN_CP:
      case TO_LOWER:
      case TO_UPPER:
        // These operators hand the whole argument, array or not, to one sub-expression instead of
        // unpacking array elements.
        exprs = new MongoExpression[1];
        exprs[0] = MongoExpression.createExpression(value);
        break;
      case CASE_COMP:
        if (size != 2)
          throw new MongoSodaException("Invalid $concat expression");
        exprs[0] = MongoExpression.createExpression(array.get(0));
        exprs[1] = MongoExpression.createExpression(array.get(1));
        break;
      case SUBSTR:
      case SUBSTR_BYTES:
      case SUBSTR_CP:
        if (size != 3)
          throw new MongoSodaException("Invalid $concat expression");
        exprs[0] = MongoExpression.createExpression(array.get(0));
        exprs[1] = MongoExpression.createExpression(array.get(1));
        exprs[2] = MongoExpression.createExpression(array.get(2));
        break;
      case REPLACE_ONE:
      case REPLACE_ALL:
        if (doc == null)
          throw new MongoSodaException("Invalid $replaceAll expression");
        exprs[0] = MongoExpression.createExpression(doc.get("input"));
        exprs[1] = MongoExpression.createExpression(doc.get("find"));
        exprs[2] = MongoExpression.createExpression(doc.get("replacement"));
        // Each of the three fields must produce a sub-expression.
        if (exprs[0] == null || exprs[1] == null || exprs[2] == null)
          throw new MongoSodaException("Invalid $replaceAll expression");
    }
  }

  @Override
  /**
   * @return 0 if evaluate can return any value(array or scalar), not only for boolean
   *         1 if evaluate can only return boolean
   *         2 if evaluate can only return not boolean
   */
  public int getReturnType() { return 0; }

  @Override
  public BsonValue evaluate(MongoExprContext context) throws MongoSodaException {

    int i = 0;
    switch (opType)
    {
    case CONCAT:
      StringBuilder builder = new StringBuilder();

      for (MongoExpression expr : exprs) {
        BsonValue val = expr.evaluate(context);
        // A null or missing operand makes the whole concatenation null.
        if (val == null || val.isNull())
          return BSON_NULL;
        if (!val.isString())
          throw new MongoSodaException("expect string value");

        builder.append(val.asString().getValue());
      }
      return new BsonString(builder.toString());

    case BYTES_IDX:
    case CP_IDX:
      BsonValue val = exprs[0].evaluate(context);
      if (val == null || val.isNull())
        return BSON_NULL;
      if (!val.isString())
        throw new MongoSodaException("expect string value");

      String str = val.asString().getValue();
      BsonValue val2 = exprs[1].evaluate(context);
      if (val2 == null || !val2.isString())
        throw new MongoSodaException("Invalide $indexOfBytes");
      String str2 = val2.asString().getValue();
      // n is the string's length in the operator's units, code points or UTF-8 bytes; the optional
      // third and fourth arguments give the start i (default 0) and the end j (default n, capped
      // at n).
      int n = opType == CP_IDX ? str.codePointCount(0, str.length()) : str.getBytes(StandardCharsets.UTF_8).length;
      int j = n;

      BsonValue val3 = exprs.length < 3 ? null : exprs[2].evaluate(context);
      BsonValue val4 = exprs.length < 4 ? null : exprs[3].evaluate(context);

      if (val3 != null && val3.isNumber()) {
        i = val3.asNumber().intValue();
      }
      if (val4 != null && val4.isNumber()) {
        j = Math.min(n, val4.asNumber().intValue());
      }

      // Negative bounds are errors, while a start past the end or an end before the start just
      // means not found.
      if (i < 0 || j < 0) {
        throw new MongoSodaException("Invalide $indexOfBytes");
      } else if (i > n || j < i) {
        return new BsonInt32(-1);
      }
      // Converts unit offsets to UTF-16 indices; for bytes, the char length of the decoded prefix
      // is the index, e.g. in "héllo" (6 bytes) a start of 3 bytes decodes "hé" and becomes index
      // 2.
      if (opType == CP_IDX) {
        i = str.offsetByCodePoints(0, i);
        j = str.offsetByCodePoints(0, j);
      } else {
        byte[] b = str.getBytes(StandardCharsets.UTF_8);
        i = new String(b, 0, i, StandardCharsets.UTF_8).length();
        j = new String(b, 0, j, StandardCharsets.UTF_8).length();
      }
      // Cutting the string at j keeps a match from running past the end bound.
      if (j < str.length()) {
        str = str.substring(0, j);
      }
      int k = str.indexOf(str2, i);
      // Converts the char index back to the operator's units: finding "l" in "héllo" gives k=2,
      // and the prefix "hé" is 3 bytes, so BYTES_IDX returns 3 and CP_IDX returns 2; a k of 0 or
      // -1 needs no conversion.
      if (k > 0) {
        if (opType == CP_IDX)
          return new BsonInt32(str.codePointCount(0, k));
        byte[] bytes = str.substring(0, k).getBytes(StandardCharsets.UTF_8);
        return new BsonInt32(bytes.length);
      } else
        return new BsonInt32(k);

    case SPLIT:
      val = exprs[0].evaluate(context);
      val2 = exprs[1].evaluate(context);
      if (val == null || val2 == null || !val.isString() || !val2.isString())
        throw new MongoSodaException("Invalide $split");
      str = val.asString().getValue();
      str2 = val2.asString().getValue();
      // Quoting makes the delimiter literal, and limit -1 keeps trailing empty pieces: "a,b,"
      // split on "," gives ["a","b",""].
      String[] strs = str.split(Pattern.quote(str2), -1);
      BsonArray array = new BsonArray();
      for (String s : strs)
        array.add(new BsonString(s));
      return array;

    case LEN_BYTES:
      val = exprs[0].evaluate(context);
      if (val == null || !val.isString())
        throw new MongoSodaException("Invalid $strLenBytes");
      str = val.asString().getValue();
      byte[] bytes = str.getBytes(StandardCharsets.UTF_8);

      return new BsonInt32(bytes.length);

    case LEN_CP:
      val = exprs[0].evaluate(context);
      if (val == null || !val.isString())
        throw new MongoSodaException("Invalid $strLenBytes");
      str = val.asString().getValue();
      return new BsonInt32(str.codePointCount(0, str.length()));

    case CASE_COMP:
      val = exprs[0].evaluate(context);
      val2 = exprs[1].evaluate(context);
      if (val == null || val2 == null || !val.isString() || !val2.isString())
        throw new MongoSodaException("Invalide $split");
      str = val.asString().getValue().toLowerCase();
      str2 = val2.asString().getValue().toLowerCase();
      // Both sides are lowercased with the default locale, and signum reduces the comparison to
      // -1, 0 or 1: "Abc" against "abd" gives -1.
      return new BsonInt32(Integer.signum(str.compareTo(str2)));

    case SUBSTR:
    case SUBSTR_BYTES:
    case SUBSTR_CP:
      val = exprs[0].evaluate(context);
      val2 = exprs[1].evaluate(context);
      val3 = exprs[2].evaluate(context);

      // A null input yields an empty string rather than null.
      if (val == null || val.isNull())
        return new BsonString("");
      if (!val.isString())
        throw new MongoSodaException("expect string value");
      str = val.asString().getValue();
      // The second argument is the start and the third the length, both in the operator's units;
      // for the byte and char forms a negative length means up to the end.
      i = val2.asNumber().intValue();
      j = val3.asNumber().intValue();
      // Out-of-range indexes thrown by the String constructors or substring are reported as an
      // invalid $subString index.
      try {
      if (opType == SUBSTR_CP) {
        int[] cps = str.codePoints().toArray();
        str = new String(cps, i, Math.min(j, cps.length - i));
      }
      else if (opType == SUBSTR_BYTES) {
        bytes = str.getBytes(StandardCharsets.UTF_8);
        str = new String(bytes, i, j < 0 ? bytes.length - i : Math.min(j, bytes.length - i), StandardCharsets.UTF_8);
      } else {
        // The length is clipped to what remains: "hello" from 1 with length 10 gives substring(1,
        // 5), which is "ello".
        str = str.substring(i, j < 0 ? str.length() : i + Math.min(j, str.length() - i));
      }
      } catch (Exception exc) {
        throw new MongoSodaException("invalid index for $subString");
      }

      return new BsonString(str);

    case TO_LOWER:
      val = exprs[0].evaluate(context);
      if (val == null || !val.isString())
        throw new MongoSodaException("Invalid $toLower");
      str = val.asString().getValue().toLowerCase();
      return new BsonString(str);

    case TO_UPPER:
      val = exprs[0].evaluate(context);
      if (val == null || !val.isString())
        throw new MongoSodaException("Invalid $toUpper");
      str = val.asString().getValue().toUpperCase();

      return new BsonString(str);

    case REPLACE_ONE:
    case REPLACE_ALL:
      val = exprs[0].evaluate(context);
      val2 = exprs[1].evaluate(context);
      val3 = exprs[2].evaluate(context);
      String str3 = "";

      // A missing operand, a null input, or a null find or replacement gives null; otherwise find
      // must be a string.
      if (val == null || val.isNull() || val2 == null || val3 == null)
        return BSON_NULL;
      if (!val.isString() || !val2.isString() && !val2.isNull())
        throw new MongoSodaException("Invalid $replace");
      if (val2.isNull() || val3.isNull())
        return BSON_NULL;

      str = val.asString().getValue();
      str2 = val2.asString().getValue();
      if (!(val3 == null || val3.isNull())) {
        if (!val3.isString())
          throw new MongoSodaException("Invalid $replace");
        else
          str3 = val3.asString().getValue();
      }

      // REPLACE_ALL replaces every literal occurrence; REPLACE_ONE quotes both pattern and
      // replacement so regex characters and $ or \ stay literal, and it changes only the first
      // match.
      if (opType == REPLACE_ALL)
        str = str.replace(str2, str3);
      else
        str = str.replaceFirst(Pattern.quote(str2), Matcher.quoteReplacement(str3));
      return new BsonString(str);
    }

    // Operators without a case here, such as STR_TO_DATE, evaluate to null.
    return null;
  }
}
