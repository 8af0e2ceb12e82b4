/*
 * Builds an unmodifiable set of four distinct, non-null elements by delegating to
 * ImmutableUniqueSet.toUniqueSet.
 */
package org.schabi.newpipe.extractor.services.youtube;

import java.util.Set;

public abstract class QuadSet {

    public static <T> Set<T> toQuadSet(final T element1,
                                       final T element2,
                                       final T element3,
                                       final T element4) {
        // Any repeat, such as (1, 2, 3, 1), throws IllegalArgumentException, and any null throws
        // NullPointerException.
        return ImmutableUniqueSet.toUniqueSet(element1, element2, element3, element4);
    }

}
