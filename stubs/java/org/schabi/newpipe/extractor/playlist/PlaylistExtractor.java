// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor.playlist;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** A named playlist of the stand-in server's catalog: BASE/playlist?list=ID (ID from the url). */
public class PlaylistExtractor extends ListExtractor<StreamInfoItem> {
    private final String id;

    public PlaylistExtractor(StreamingService service, String url) throws ParsingException {
        super(service, url);
        this.id = idFromUrl(url, "list");
    }

    public String getId() {
        return id;
    }

    @Override
    protected String getInitialPageUrl() {
        return getService().getBaseUrl() + "/playlist?list=" + encode(id);
    }
}
