/*
 * Consumer that passes each related-playlist extractor to commit on a single collector held since
 * construction. Every call reaches that same collector, so commit sees the extractors in the order
 * the stream delivers them.
 */
package org.schabi.newpipe.extractor.services.bandcamp.extractors;

import java.util.function.Consumer;

import org.schabi.newpipe.extractor.playlist.PlaylistInfoItemsCollector;

public final class x_2 implements Consumer<BandcampRelatedPlaylistInfoItemExtractor> {

    public final PlaylistInfoItemsCollector collector;

    public x_2(PlaylistInfoItemsCollector collector) {
        this.collector = collector;
    }

    @Override
    public void accept(BandcampRelatedPlaylistInfoItemExtractor extractor) {
        collector.commit(extractor);
    }

}
