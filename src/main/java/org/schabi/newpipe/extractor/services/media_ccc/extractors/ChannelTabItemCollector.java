/*
 * Adapts MediaCCCChannelTabExtractor.collectItem into a Consumer. Every element passed in is
 * collected into the one MultiInfoItemsCollector given at construction.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.schabi.newpipe.extractor.MultiInfoItemsCollector;

public final class ChannelTabItemCollector implements Consumer {
    /**
     * All accepted elements go into this target, which is fixed for the consumer's lifetime.
     */
    public final MultiInfoItemsCollector collector;

    public ChannelTabItemCollector(MultiInfoItemsCollector collector) {
        this.collector = collector;
    }

    @Override
    public final void accept(Object obj) {
        // Any element that is not a JsonObject fails this cast with ClassCastException, and
        // collectItem never sees it.
        MediaCCCChannelTabExtractor.collectItem(this.collector, (JsonObject) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
