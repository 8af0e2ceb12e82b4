package org.schabi.newpipe.extractor.services.youtube.extractors;

import java.util.List;

import org.schabi.newpipe.extractor.UnmodifiableListFactory;

public abstract class FourItemLists {
    /**
     * Builds an unmodifiable list preserving argument order, first through fourth, from a fresh
     * backing array.
     */
    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return UnmodifiableListFactory.unmodifiableListOf(new Object[]{first, second, third, fourth});
    }
}
