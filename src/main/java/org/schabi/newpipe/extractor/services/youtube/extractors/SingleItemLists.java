package org.schabi.newpipe.extractor.services.youtube.extractors;

import java.util.List;

import org.schabi.newpipe.extractor.UnmodifiableListFactory;

public abstract class SingleItemLists {
    /**
     * Wraps a single item, which may be null, in an unmodifiable list.
     */
    public static List listOf(Object item) {
        return UnmodifiableListFactory.unmodifiableListOf(new Object[]{item});
    }
}
