/*
 * Copies an array into a new list sized to its length, rejects null entries, and returns the copy
 * wrapped as unmodifiable; an empty array gives an empty list.
 */
package org.schabi.newpipe.extractor;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class n_2 {
    public static List a(Object[] elements) {
        ArrayList list = new ArrayList(elements.length);
        for (Object element : elements) {
            // A null stops the copy: for {x, null} it throws at the second entry, and no list is
            // returned.
            Objects.requireNonNull(element);
            list.add(element);
        }
        return Collections.unmodifiableList(list);
    }
}
