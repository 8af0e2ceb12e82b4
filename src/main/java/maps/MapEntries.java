/*
 * Builds a four-entry map from alternating keys and values through Map.ofEntries. The result is
 * unmodifiable, and it throws if a key repeats or if any key or value is null.
 */
package maps;

import java.util.AbstractMap;
import java.util.Map;

public abstract class MapEntries {
  public static Map mapOf(Object key1, Object value1, Object key2, Object value2, Object key3,
      Object value3, Object key4, Object value4) {
    return Map.ofEntries(new Map.Entry[]{
        new AbstractMap.SimpleEntry<>(key1, value1),
        new AbstractMap.SimpleEntry<>(key2, value2),
        new AbstractMap.SimpleEntry<>(key3, value3),
        new AbstractMap.SimpleEntry<>(key4, value4)});
  }
}
