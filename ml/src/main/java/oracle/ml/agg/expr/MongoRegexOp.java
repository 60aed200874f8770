/*
 * Implements the regex operators chosen by opType: find the first match, find all matches, or test
 * for a match. The constructor builds input, regex and options sub-expressions from the operand
 * document. evaluate checks that input is a string and regex is a string or BSON regex, then
 * compiles a Java Pattern with the mapped option flags. Each match becomes a document holding the
 * match text, a code-point index and the capture groups. The compiled pattern is cached on the
 * instance when regex and options are both literals.
 */
package oracle.ml.agg.expr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.BsonValue;

class MongoRegexOp extends MongoExpression {
  final static int REGEX_FIND = 0;
  final static int REGEX_FINDALL = 1;
  final static int REGEX_MATCH = 2;

  /**
   * Slots hold the input, regex and options expressions in that order; options may be absent.
   */
  private MongoExpression [] exprs =
    new MongoExpression[3];

  Pattern cachedPattern = null;

  MongoRegexOp(String op, int stype, BsonValue value)
    throws MongoSodaException {
    opType = stype;
    opName = op;

    if (!value.isDocument()) {
      throw new MongoSodaException("Invalid regex expression");
    }

    BsonDocument doc = value.asDocument();
    // Only input, regex and options are expected, so more than three keys are rejected.
    if (doc.size() > 3) {
      throw new MongoSodaException("Invalid regex expression");
    }

    exprs[0] = MongoExpression.createExpression(doc.get("input"));
    exprs[1] = MongoExpression.createExpression(doc.get("regex"));
    exprs[2] = MongoExpression.createExpression(doc.get("options"));

    if (exprs[0] == null || exprs[1] == null ||
        (exprs[2] == null && opType > REGEX_MATCH)) {
      throw new MongoSodaException("Invalid regex expression");
    }
  }

  int getReturnType() {
    return 0;
  }

  public BsonValue evaluate(MongoExprContext ctx)
    throws MongoSodaException {
    BsonValue value = exprs[0].evaluate(ctx);
    BsonValue val = exprs[1].evaluate(ctx);
    if (value == null || !value.isString() ||
        val == null || !val.isString() && !val.isRegularExpression()) {
      if (opType <= REGEX_MATCH) {
        throw new MongoSodaException("Invalid regex expression");
      } else {
        return BSON_NULL;
      }
    }

    String str = value.asString().getValue();
    Pattern r;

    // A cached pattern is reused without evaluating regex or options again, which holds because
    // caching requires both to be literals.
    if (cachedPattern != null) {
      r = cachedPattern;
    } else {
      String options = null;
      String pattern = (val.isString()) ?  val.asString().getValue() : null;
      
      if (val.isRegularExpression()) {
        BsonRegularExpression regex = val.asRegularExpression();
        pattern = regex.getPattern();
        options = regex.getOptions();
      }

      // An options string from the options expression replaces any options carried by a BSON regex
      // value.
      if (exprs[2] != null) {
        val = exprs[2].evaluate(ctx);
        if (val != null && !val.isString()) {
          throw new MongoSodaException("Invalid regex expression");
        }
        if (val != null) {
          options = val.asString().getValue();
        }
      }

      int ops = 0;
      // The letters i, m, x and s map to Java's case-insensitive, multiline, comments and dotall
      // flags and other letters are ignored, e.g. "ix" sets CASE_INSENSITIVE and COMMENTS.
      if (options != null) {
        for (int i = 0; i < options.length(); i++) {
          char c = options.charAt(i);
          if (c == 'i') {
            ops |= Pattern.CASE_INSENSITIVE;
          } else if (c == 'm') {
            ops |= Pattern.MULTILINE;
          } else if (c == 'x') {
            ops |= Pattern.COMMENTS;
          } else if (c == 's') {
            ops |= Pattern.DOTALL;
          }
        }
      }

      r = Pattern.compile(pattern, ops);
      if ((exprs[1] instanceof MongoLiteralOp) &&
          (exprs[2] == null || (exprs[2] instanceof MongoLiteralOp))) {
        cachedPattern = r;
      }
    }

    Matcher m = r.matcher(str);

    // result is a boolean if match
    if (opType == REGEX_MATCH) {
      return (m.find()) ? BsonBoolean.TRUE : BsonBoolean.FALSE;
    }

    BsonDocument result = null;
    BsonArray resultArray = (opType == REGEX_FINDALL) ? new BsonArray() : null;
    while (m.find()) {
      // Java reports a UTF-16 offset, which is turned into a code-point count so a character
      // outside the BMP counts once, e.g. "a" in an emoji followed by "ab" starts at offset 2 but
      // reports idx 1.
      int i = m.start();
      if (i > 0) {
        i = str.codePointCount(0, i);
      }
      String match = m.group();
      int n = m.groupCount();

      result = new BsonDocument();
      result.put("match", new BsonString(match));
      result.put("idx", new BsonInt32(i));
      BsonArray array = new BsonArray();
      result.put("captures", array);
      if (n > 0) {
        for (int j = 1; j <= n; j++) {
          String grp = m.group(j);
          // A group that took no part in the match is recorded as null, so captures keep one slot
          // per group.
          if (grp == null) {
            array.add(BSON_NULL);
          } else {
            array.add(new BsonString(grp));
          }
        }
      }

      if (opType == REGEX_FIND) {
        return result;
      }
      resultArray.add(result);
    }

    // With no match, find returns null while find-all returns an empty array.
    if (resultArray != null) {
      return resultArray;
    } else if (result != null) {
      return result;
    }

    return BSON_NULL;
  }
}
