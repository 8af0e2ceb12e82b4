/*
 * Accumulator that hands each element to LangCollectors.a, together with the joiner receiving it
 * and the transformer fixed at construction.
 */
package org.apache.commons.lang3.stream;

import j$.util.StringJoiner;

import java.util.function.BiConsumer;
import java.util.function.Function;

public final class f_2 implements BiConsumer<StringJoiner, Object> {

    /**
     * Fixed at construction and passed through unchanged on every accept call.
     */
    public final Function<Object, String> transformer;

    public f_2(final Function<Object, String> transformer) {
        this.transformer = transformer;
    }

    @Override
    public void accept(StringJoiner a, Object t) {
        LangCollectors.a(transformer, a, t);
    }

}
