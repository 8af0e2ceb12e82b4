/*
 * Adds two boxed Longs. A null argument throws NullPointerException on unboxing, and a sum past
 * Long.MAX_VALUE wraps silently.
 */
package timeago;

import java.util.function.BinaryOperator;

public final class LongSumOperator implements BinaryOperator<Long> {
  @Override
  public final Long apply(final Long l1, final Long l2) {
    return l1 + l2;
  }
}
