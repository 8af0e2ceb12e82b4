/*
 * Builds an unmodifiable set from varargs elements and rejects null and repeated elements instead
 * of silently dropping them.
 */
package org.schabi.newpipe.extractor.services.youtube;

import java.util.Objects;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class ImmutableUniqueSet {

    public static <T> Set<T> toUniqueSet(final T... elements) {
        final Set<T> newSet = new HashSet<>(elements.length);
        for (final T element : elements) {
            // A null element throws NullPointerException. A null array throws earlier, at
            // elements.length.
            Objects.requireNonNull(element);
            // add returns false on a repeat, so ("a", "b", "a") throws "duplicate element: a".
            if (!newSet.add(element)) {
                throw new IllegalArgumentException("duplicate element: " + element);
            }
        }

        // The view wraps newSet, which no other code holds.
        return Collections.unmodifiableSet(newSet);
    }

}
