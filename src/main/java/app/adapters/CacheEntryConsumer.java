/*
 * Wraps a ManifestCreatorCache as a Consumer of map entries, so each accepted entry goes with that
 * cache to the static ManifestCreatorCache.a; andThen uses the Consumer$_CC default chaining.
 */
package app.adapters;

import j$.util.function.Consumer$_CC;

import java.util.Map;
import java.util.function.Consumer;

import org.schabi.newpipe.extractor.utils.ManifestCreatorCache;

public final class CacheEntryConsumer implements Consumer
{
    /**
     * Fixed at construction, so every accept call targets this same instance.
     */
    public final ManifestCreatorCache cache;

    public CacheEntryConsumer(ManifestCreatorCache cache)
    {
        super();
        this.cache = cache;
    }

    @Override public final void accept(Object entry)
    {
        ManifestCreatorCache.a(this.cache, ((Map.Entry)entry));
    }

    @Override public Consumer andThen(Consumer after)
    {
        return Consumer$_CC.$default$andThen(this, after);
    }
}
