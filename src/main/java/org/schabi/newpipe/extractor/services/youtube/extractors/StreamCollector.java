/*
 * Consumer that passes each accepted Stream, together with the list given at construction, to
 * YoutubeStreamExtractor.q. Every call uses the same list object, so whatever q does to it builds
 * up across calls.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import j$.util.function.Consumer$_CC;

import java.util.List;
import java.util.function.Consumer;

import org.schabi.newpipe.extractor.stream.Stream;

public final class StreamCollector implements Consumer {
    public final List streams;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The list goes first and the Stream second; a non-Stream argument fails the cast.
        YoutubeStreamExtractor.q(this.streams, (Stream) obj);
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }

    public StreamCollector(List streams) {
        this.streams = streams;
    }
}
