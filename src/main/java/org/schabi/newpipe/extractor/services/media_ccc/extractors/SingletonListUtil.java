package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import java.util.List;

import org.schabi.newpipe.extractor.UnmodifiableLists;

/**
 * Static helper that wraps one object in an unmodifiable one-element list.
 */
public abstract class SingletonListUtil {

    public static List toList(final Object item) {
        return UnmodifiableLists.unmodifiableListOf(new Object[]{item});
    }

}
