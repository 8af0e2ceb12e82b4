package org.schabi.newpipe.extractor.services.youtube;

import java.util.List;

import org.schabi.newpipe.extractor.UnmodifiableLists;

/**
 * Static helper that wraps one object in an unmodifiable one-element list.
 */
public abstract class ListOfOne {

    public static List listOfOne(final Object item) {
        return UnmodifiableLists.unmodifiableListOf(new Object[]{item});
    }
}
