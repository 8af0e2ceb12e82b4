/*
 * Consumer that forwards each accepted String to YoutubeChannelExtractor.k, along with the
 * extractor and list captured at construction. Both are held by reference, so any changes k makes
 * to the list are seen by whoever supplied it.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import j$.util.function.Consumer$_CC;

import java.util.List;
import java.util.function.Consumer;

public final class ChannelIdConsumer implements Consumer {
    public final YoutubeChannelExtractor extractor;
    public final List items;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The arguments go in as extractor, then list, then the string; a non-String argument
        // fails the cast first.
        YoutubeChannelExtractor.k(this.extractor, this.items, (String) obj);
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    public ChannelIdConsumer(YoutubeChannelExtractor extractor, List items) {
        this.extractor = extractor;
        this.items = items;
    }
}
