/*
 * Builds a map from two key/value pairs by turning each into an entry and passing both to
 * Map.ofEntries.
 */
package org.schabi.newpipe.extractor.services.youtube;

import java.util.AbstractMap;
import java.util.Map;


public abstract class PairEntryMap {

    public static <K, V> Map<K, V> toPairEntryMap(final K key1,
                                                  final V value1,
                                                  final K key2,
                                                  final V value2) {
        final Map.Entry<K, V> entry1 = new AbstractMap.SimpleEntry<>(key1, value1);
        final Map.Entry<K, V> entry2 = new AbstractMap.SimpleEntry<>(key2, value2);
        // Map.ofEntries throws NullPointerException on a null key or value and
        // IllegalArgumentException on equal keys. For example, (k, 1, k, 2) throws. The result
        // cannot be modified.
        return Map.ofEntries(new Map.Entry[]{entry1, entry2});
    }

}
