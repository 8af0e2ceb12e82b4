/*
 * Consumer that commits each accepted InfoItemExtractor to the MultiInfoItemsCollector given at
 * construction, which makes it usable as a forEach action over extractors. Every item goes to that
 * one collector, in the order the caller supplies it.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.schabi.newpipe.extractor.InfoItemExtractor;
import org.schabi.newpipe.extractor.MultiInfoItemsCollector;

public final class CollectorCommitConsumer implements Consumer {
    public final MultiInfoItemsCollector collector;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A value of another type fails the cast before commit is reached, while a null passes the
        // cast and is handed on to commit.
        this.collector.commit((InfoItemExtractor) obj);
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    public CollectorCommitConsumer(MultiInfoItemsCollector multiInfoItemsCollector) {
        this.collector = multiInfoItemsCollector;
    }
}
