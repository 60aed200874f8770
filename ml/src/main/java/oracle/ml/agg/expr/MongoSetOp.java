/*
 * Evaluates set-style aggregation operators over arrays produced by sub-expressions: two boolean
 * reductions over one array's elements, plus difference, equality, intersection, subset and union.
 * The constructor checks that the argument is an array, enforces each operator's arity and turns
 * every element into a sub-expression. evaluate then runs those sub-expressions against the
 * context, requires each result to be an array, and combines the arrays. Membership tests and
 * duplicate removal go through TreeSets ordered by the shared BSON comparator, so two values count
 * as equal whenever that comparator says so.
 */
package oracle.ml.agg.expr;

import java.util.TreeSet;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonValue;

class MongoSetOp extends MongoExpression {

  /**
   * Codes for opType, chosen by the caller; both the constructor's arity check and evaluate's
   * switch read them.
   */
  static final int ALLTRUE = 0;
  static final int ANYTRUE = 1;
  static final int DIFFERENCE = 2;
  static final int EQUALS = 3;
  static final int INTERSECT = 4;
  static final int SUBSET = 5;
  static final int UNION = 6;

  /**
   * One sub-expression per element of the argument array; each must evaluate to an array at run
   * time.
   */
  private MongoExpression[] exprs = null;

  @Override
  /**
   * @return 0 if evaluate can return any value(array or scalar), not only for boolean
   *         1 if evaluate can only return boolean
   *         2 if evaluate can only return not boolean
   */
  int getReturnType() { return 0; }

  MongoSetOp(String op, int stype, BsonValue value) throws MongoSodaException{
    this.opName = op;
    this.opType = stype;

    if (value == null || !value.isArray())
      throw new MongoSodaException("Invalid argument for set operator");

    BsonArray array = value.asArray();
    int size = array.size();
    // ALLTRUE and ANYTRUE take exactly one argument, and DIFFERENCE and SUBSET exactly two;
    // EQUALS, INTERSECT and UNION accept any count, zero included.
    switch (opType) {
      case ALLTRUE:
      case ANYTRUE:
        if (size != 1)
          throw new MongoSodaException("Invalid argument for set operator");
        break;
      case DIFFERENCE:
      case SUBSET:
        if (size != 2)
          throw new MongoSodaException("Invalid argument for set operator");
        break;
      default:
        break;
    }
    exprs = new MongoExpression[size];
    for (int i = 0; i < size; i++) {
      exprs[i] = MongoExpression.createExpression(array.get(i));
    }
  }

  @Override
  public BsonValue evaluate(MongoExprContext ctx) throws MongoSodaException {

    BsonArray result = null;
    // With no arguments the first operand is an empty array, so an empty INTERSECT or UNION yields
    // [].
    BsonValue value = exprs.length == 0 ? new BsonArray() : exprs[0].evaluate(ctx);
    if (value == null || !value.isArray())
      throw new MongoSodaException("Invalid argument for set operator");

    BsonArray arr1 = value.asArray();
    BsonArray arr2 = null;

    switch (opType) {
      case ALLTRUE:
        // An empty array yields TRUE here, while ANYTRUE's loop below yields FALSE on an empty
        // array.
        for (BsonValue val : arr1) {
          if (toBoolean(val) == BsonBoolean.FALSE)
            return BsonBoolean.FALSE;
        }

        return BsonBoolean.TRUE;
      case ANYTRUE:
        for (BsonValue val : arr1) {
          if (toBoolean(val) == BsonBoolean.TRUE)
            return BsonBoolean.TRUE;
        }

        return BsonBoolean.FALSE;
      case DIFFERENCE:
        value = exprs[1].evaluate(ctx);
        if (value == null || !value.isArray())
          throw new MongoSodaException("Invalid argument for set operator");

        TreeSet<BsonValue> target = toTreeSet(value.asArray());
        result = new BsonArray();
        for (BsonValue val : arr1) {
          // add both tests membership and records the value, so a value is kept only the first
          // time it appears and only if it is absent from the second array: [1,2,2,3] minus [2]
          // gives [1,3], in the first array's order.
          if (target.add(val))
            result.add(val);
        }
        return result;
      case EQUALS:
        TreeSet<BsonValue> source = toTreeSet(arr1);
        for (int i = 1; i < exprs.length; i++) {
          value = exprs[i].evaluate(ctx);
          if (value == null || !value.isArray())
            throw new MongoSodaException("Invalid argument for set operator");

          target = toTreeSet(value.asArray());
          // Equal size plus containment means the same distinct values; duplicates were already
          // collapsed, so [1,1,2] equals [2,1].
          if (source.size() != target.size() || !source.containsAll(target))
            return BsonBoolean.FALSE;
        }
        return BsonBoolean.TRUE;
      case INTERSECT:
        arr2 = new BsonArray();
        for (int i = 1; i < exprs.length; i++) {
          // result collects the elements of the running intersection that are found in the next
          // array; remove lets each match be taken once, so [1,2,2,3] with [2,3,4] gives [2,3].
          result = arr2;
          value = exprs[i].evaluate(ctx);
          if (value == null || !value.isArray())
            throw new MongoSodaException("Invalid argument for $setIntersection operator");

          target = toTreeSet(value.asArray());
          for (BsonValue val : arr1) {
            if (target.remove(val))
              result.add(val);
          }

          arr1 = result;
          arr2 = new BsonArray();
        }

        // result stays null only when there is a single argument, which is then deduplicated and
        // sorted.
        return result == null ? toBsonArray(toTreeSet(arr1)) : result;
      case SUBSET:
        source = toTreeSet(arr1);
        value = exprs[1].evaluate(ctx);
        if (value == null || !value.isArray())
          throw new MongoSodaException("Invalid argument for set operator");

        target = toTreeSet(value.asArray());
        // True when every distinct value of the first array is in the second; equal sets count as
        // subsets.
        if (source.size() <= target.size() && target.containsAll(source))
          return BsonBoolean.TRUE;

        return BsonBoolean.FALSE;
      case UNION:
        // remove duplicates and order the output by bsontype
        target = toTreeSet(arr1);
        for (int i = 1; i < exprs.length; i++) {
        value = exprs[i].evaluate(ctx);
        if (value == null || !value.isArray())
          throw new MongoSodaException("Invalid argument for $setUnion operator");

        arr2 = value.asArray();
        for (BsonValue val : arr2)
          target.add(val);
      }
      return toBsonArray(target);
    }

    // Reached only for an opType that has no case above.
    return null;
  }

  private TreeSet<BsonValue> toTreeSet(BsonArray array) {

    TreeSet<BsonValue> tree = new TreeSet<BsonValue>(BsonJsonUtils.getBsonComparator(null));
    for (BsonValue val : array) {
      tree.add(val);
    }
    return tree;
  }

  private BsonArray toBsonArray(TreeSet<BsonValue> tree) {

    BsonArray array = new BsonArray();
    for (BsonValue val : tree) {
      array.add(val);
    }
    return array;
  }
}
