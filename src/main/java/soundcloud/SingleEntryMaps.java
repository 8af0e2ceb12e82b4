/*
 * Builds an unmodifiable one-entry map through Map.ofEntries, which throws on a null key or value.
 */
package soundcloud;

import java.util.AbstractMap;
import java.util.Map;


public abstract class SingleEntryMaps {
  public static Map mapOf(Object key, Object value) {
    return Map.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<>(key, value)});
  }
}
