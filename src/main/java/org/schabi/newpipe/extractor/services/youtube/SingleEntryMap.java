package org.schabi.newpipe.extractor.services.youtube;

import java.util.AbstractMap;
import java.util.Map;


/**
 * Static helper that builds a map holding a single key-value pair.
 */
public abstract class SingleEntryMap {

    public static <K, V> Map<K, V> toSingleEntryMap(final K key, final V value) {
        final Map.Entry<K, V> entry = new AbstractMap.SimpleEntry<>(key, value);
        // The pair is passed to Map.ofEntries as a one-element entry array.
        return Map.ofEntries(new Map.Entry[]{entry});
    }

}
