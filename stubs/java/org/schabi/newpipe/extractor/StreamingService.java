// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
// Every service reads the catalog of the stand-in server at getBaseUrl().
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class StreamingService {
    private final int serviceId;
    private final String name;

    public StreamingService(int serviceId, String name) {
        this.serviceId = serviceId;
        this.name = name;
    }

    public final int getServiceId() {
        return serviceId;
    }

    /** The stand-in server: system property "standin.base", by default http://127.0.0.1:18631. */
    public String getBaseUrl() {
        return System.getProperty("standin.base", "http://127.0.0.1:18631");
    }

    public SearchExtractor getSearchExtractor(String query) throws ExtractionException {
        return new SearchExtractor(this, query);
    }

    /** The playlist id is the url's "list" parameter, else its last path segment. */
    public PlaylistExtractor getPlaylistExtractor(String url) throws ExtractionException {
        return new PlaylistExtractor(this, url);
    }

    /** The stream id is the url's "v" parameter, else its last path segment. */
    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        return new StreamExtractor(this, url);
    }

    @Override
    public String toString() {
        return serviceId + ":" + name;
    }
}
