/*
 * Combiner that merges the right joiner's content into the left one as a single element, without
 * the right's prefix and suffix, and returns the left; an empty right joiner leaves the left
 * unchanged.
 */
package org.apache.commons.lang3.stream;

import java.util.StringJoiner;

import java.util.function.BinaryOperator;

public final class g_2 implements BinaryOperator<StringJoiner> {
    @Override
    public StringJoiner apply(StringJoiner t, StringJoiner u) {
        return t.merge(u);
    }
}
