/*
 * Predicate that is true for any non-null String; a null gives false, and a non-String value
 * throws ClassCastException.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import java.util.Objects;

import java.util.function.Predicate;

public final class NonNullStringPredicate implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return Objects.nonNull((String) obj);
    }
}
