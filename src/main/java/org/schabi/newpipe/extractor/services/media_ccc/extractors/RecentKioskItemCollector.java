/*
 * A Consumer that commits each MediaCCCRecentKioskExtractor it receives into one
 * StreamInfoItemsCollector fixed at construction.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.schabi.newpipe.extractor.stream.StreamInfoItemsCollector;

public final class RecentKioskItemCollector implements Consumer {
    /**
     * Every commit goes to this single collector, so items accumulate there across calls.
     */
    public final StreamInfoItemsCollector collector;

    public RecentKioskItemCollector(StreamInfoItemsCollector collector) {
        this.collector = collector;
    }

    @Override
    public final void accept(Object obj) {
        // A non-MediaCCCRecentKioskExtractor element throws ClassCastException before anything is
        // committed.
        this.collector.commit((MediaCCCRecentKioskExtractor) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
