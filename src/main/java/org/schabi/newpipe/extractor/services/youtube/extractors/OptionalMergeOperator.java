/*
 * BinaryOperator that combines two j$ Optional values by delegating to
 * YoutubeChannelTabExtractor.e, which makes it suitable as a reduce step over Optionals. Both
 * arguments must be Optional, or the cast fails.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import j$.util.Optional;
import j$.util.function.BiFunction$_CC;

import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;

public final class OptionalMergeOperator implements BinaryOperator {
    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object other) {
        return YoutubeChannelTabExtractor.e((Optional) obj, (Optional) other);
    }

    @Override // java.util.function.BiFunction
    public BiFunction andThen(Function function) {
        // The given function is applied to the merged Optional that apply returns.
        return BiFunction$_CC.$default$andThen(this, function);
    }
}
