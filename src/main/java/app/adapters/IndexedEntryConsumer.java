/*
 * Binds an index and an ArrayList into a Consumer of map entries: each accepted entry is
 * forwarded, together with both bound values, to ManifestCreatorCache.e.
 */
package app.adapters;

import j$.util.function.Consumer$_CC;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

import org.schabi.newpipe.extractor.utils.ManifestCreatorCache;

public final class IndexedEntryConsumer implements Consumer
{
    public final ArrayList entries;
    /**
     * Captured once and passed unchanged on every accept, so all entries seen by one instance
     * share the same index and list.
     */
    public final int index;

    public IndexedEntryConsumer(int index, ArrayList entries)
    {
        super();
        this.index = index;
        this.entries = entries;
    }

    @Override public final void accept(Object entry)
    {
        ManifestCreatorCache.e(this.index, this.entries, ((Map.Entry)entry));
    }

    @Override public Consumer andThen(Consumer after)
    {
        return Consumer$_CC.$default$andThen(this, after);
    }
}
