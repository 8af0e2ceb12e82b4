/*
 * Builds an unmodifiable set of three elements through ImmutableUniqueSet.toUniqueSet, which
 * throws on any null or repeated element.
 */
package org.schabi.newpipe.extractor.services.youtube;

import java.util.Set;

public abstract class TripleSet {

    public static <T> Set<T> toTripleSet(final T element1, final T element2, final T element3) {
        return ImmutableUniqueSet.toUniqueSet(element1, element2, element3);
    }
}
