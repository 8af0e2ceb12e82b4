package org.schabi.newpipe.extractor.services.youtube.extractors;

import java.util.List;

import org.schabi.newpipe.extractor.UnmodifiableListFactory;

public abstract class ThreeItemLists {
    /**
     * Builds an unmodifiable list of three items in argument order, using a fresh array that no
     * caller holds.
     */
    public static List listOf(Object first, Object second, Object third) {
        return UnmodifiableListFactory.unmodifiableListOf(new Object[]{first, second, third});
    }
}
