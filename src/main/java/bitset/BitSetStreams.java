/*
 * Turns a BitSet's java.util.stream.IntStream into the j$ IntStream type through the wrapper's
 * convert method.
 */
package bitset;

import j$.util.stream.IntStream;
import j$.util.stream.IntStream$VivifiedWrapper;

import java.util.BitSet;

public abstract class BitSetStreams {
  public static IntStream stream(final BitSet set) {
    return IntStream$VivifiedWrapper.convert(set.stream());
  }
}
