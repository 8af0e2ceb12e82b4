// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.StreamingService;

/** Search over the stand-in server's catalog (title and channel): BASE/search?q=QUERY. */
public class SearchExtractor extends ListExtractor<InfoItem> {
    public SearchExtractor(StreamingService service, String query) {
        super(service, service.getBaseUrl() + "/search?q=" + encode(query));
    }

    @Override
    protected String getInitialPageUrl() {
        return getUrl();
    }
}
