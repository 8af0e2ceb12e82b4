/*
 * Returns an unmodifiable one-entry Map from Map.ofEntries, which throws NullPointerException on a
 * null key or value.
 */
package app.collections;

import java.util.AbstractMap;
import java.util.Map;


public abstract class SingletonMap
{
    public static Map singletonMap(Object key, Object value)
    {
        return Map.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(key, value)});
    }
}
