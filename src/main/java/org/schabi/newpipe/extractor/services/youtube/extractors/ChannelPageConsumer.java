/*
 * Consumer that captures an extractor, a list, three strings and a follow-on Consumer, then passes
 * all of them with each received JsonObject to YoutubeChannelExtractor.f. The next consumer is
 * handed over unchanged, so f alone decides whether and when it runs. The only shared state is the
 * list, which is held by reference.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Consumer$_CC;

import java.util.List;
import java.util.function.Consumer;

public final class ChannelPageConsumer implements Consumer {
    public final YoutubeChannelExtractor extractor;
    public final List items;
    public final String baseUrl;
    public final String pageToken;
    public final String queryParam;
    /**
     * Forwarded as-is to YoutubeChannelExtractor.f and never called directly by this class.
     */
    public final Consumer next;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The arguments follow constructor order, with the received JsonObject last; because
        // baseUrl, pageToken and queryParam are all String, swapping them would still compile but
        // would pass the wrong values.
        YoutubeChannelExtractor.f(this.extractor, this.items, this.baseUrl, this.pageToken, this.queryParam, this.next, (JsonObject) obj);
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    public ChannelPageConsumer(YoutubeChannelExtractor extractor, List items, String baseUrl, String pageToken, String queryParam, Consumer next) {
        this.extractor = extractor;
        this.items = items;
        this.baseUrl = baseUrl;
        this.pageToken = pageToken;
        this.queryParam = queryParam;
        this.next = next;
    }
}
