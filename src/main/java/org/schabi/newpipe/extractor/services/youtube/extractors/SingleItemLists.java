package org.schabi.newpipe.extractor.services.youtube.extractors;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class SingleItemLists {
    /**
     * Wraps a single item, which must not be null, in an unmodifiable list.
     */
    public static List listOf(Object item) {
        return n_2.a(new Object[]{item});
    }
}
