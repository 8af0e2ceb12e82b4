/*
 * Combiner for partial joiners that returns whatever StringUtil.a produces from the left and right
 * joiners, passed in that order.
 */
package org.jsoup.internal;

import java.util.function.BinaryOperator;

public final class g_2 implements BinaryOperator<StringUtil.StringJoiner> {
    @Override
    public StringUtil.StringJoiner apply(StringUtil.StringJoiner a, StringUtil.StringJoiner b) {
        return StringUtil.a(a, b);
    }
}
