/*
 * Trims code points from both ends of a string, only its start, or only its end. Whitespace is
 * trimmed by default, or a caller-supplied set of characters. The constructor takes a document
 * with input and an optional chars field. A literal chars string not starting with "$" is decoded
 * to code points once; any other chars value becomes a second sub-expression that is evaluated on
 * each call.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

class MongoTrimStrOp extends MongoExpression {

  static final int TRIM = 0;
  static final int LTRIM = 1;
  static final int RTRIM = 2;

  MongoExpression[] exprs;
  /**
   * Set only when chars is a literal, and then it takes priority over exprs[1].
   */
  int[] constantChars = null;
  int size;

  MongoTrimStrOp(String name, int typ, BsonValue value) throws MongoSodaException {
    this.opType = typ;
    this.opName = name;
    if (!value.isDocument())
      throw new MongoSodaException("Invalid string operator $trim");
    BsonDocument doc = value.asDocument();
    size = doc.size();
    if (size > 2 || size < 1)
      throw new MongoSodaException("Invalid string operator $trim");
    value = doc.get("input");
    if (value == null)
      throw new MongoSodaException("Invalid string operator $trim");
    // exprs has a second slot only when the document has two fields, which is why evaluate checks
    // size before reading exprs[1].
    exprs = new MongoExpression[size];
    exprs[0] = MongoExpression.createExpression(value);

    value = doc.get("chars");
    if (value != null) {
      if (value.isString() && !value.asString().getValue().startsWith("$")) {
        constantChars = value.asString().getValue().codePoints().toArray();
      } else {
        exprs[1] = MongoExpression.createExpression(value);
      }
    }
  }

  @Override
  /**
   * @return 0 if evaluate can return any value(array or scalar), not only for boolean
   *         1 if evaluate can only return boolean
   *         2 if evaluate can only return not boolean
   */
  int getReturnType() { return 0; }

  @Override
  public BsonValue evaluate(MongoExprContext context) throws MongoSodaException {

    BsonValue val = exprs[0].evaluate(context);
    if (val == null || val.isNull())
      return BSON_NULL;
    if (!val.isString())
      throw new MongoSodaException("Invalid value for String operator");

    String str = val.asString().getValue();
    int[] chars = constantChars;

    if (chars == null && size == 2 && exprs[1] != null) { // chars given as an expression, evaluated per call
      val = exprs[1].evaluate(context);
      // A null chars value makes the result null, just as a null input does.
      if (val == null || val.isNull())
        return BSON_NULL;
      if (val != null && !val.isString())
        throw new MongoSodaException("Invalid value for String operator");

      chars = val.asString().getValue().codePoints().toArray();
    }
    int[] cps = str.codePoints().toArray();
    int length = cps.length;
    int start = 0;
    // end is inclusive; the right-hand scan stops at start, so the two scans never cross.
    int end = length - 1;

    if (opType != RTRIM) {
      while (start < length && (chars != null ? match(chars, cps[start]) : isWSChar(cps[start])))
        start++;
    }
    if (opType != LTRIM) {
      while (end >= start && (chars != null ? match(chars, cps[end]) : isWSChar(cps[end])))
        end--;
    }

    // Makes end exclusive: "  ab " trimmed of whitespace gives start 2 and end 3, then 4, so
    // cps[2..4) is "ab".
    end++;

    // Input made only of trim characters leaves start >= end and gives "".
    if (start < end)
      str = new String(cps, start, end - start);
    else
      str = "";

    return new BsonString(str);
  }

  /**
   * Code points counted as whitespace when no chars are given.
   */
  private boolean isWSChar(int ch) {
    switch (ch) {
      case 0:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 32:
      case 160:
      case 0x1680:
      case 0x2000:
      case 0x2001:
      case 0x2002:
      case 0x2003:
      case 0x2004:
      case 0x2005:
      case 0x2006:
      case 0x2007:
      case 0x2008:
      case 0x2009:
      case 0x200A:
        return true;
      default:
        return false;
    }
  }

  /**
   * Linear scan over the trim set; an empty set matches nothing, so nothing is trimmed.
   */
  private boolean match(int[] chars, int ch) {
    for (int i = 0; i < chars.length; i++)
      if (chars[i] == ch)
        return true;

    return false;
  }

}
