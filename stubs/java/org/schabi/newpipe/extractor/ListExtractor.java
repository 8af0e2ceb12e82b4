// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor;

import com.grack.nanojson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItemsCollector;

/** A paged list of the stand-in server: {"items": [...], "nextPage": URL or null}. */
public abstract class ListExtractor<R extends InfoItem> extends Extractor {
    private JsonObject initialData;

    protected ListExtractor(StreamingService service, String url) {
        super(service, url);
    }

    /** URL of the first page on the stand-in server. */
    protected abstract String getInitialPageUrl();

    @Override
    public void onFetchPage(Downloader downloader) throws IOException, ExtractionException {
        initialData = fetchJson(getInitialPageUrl());
    }

    public InfoItemsPage<R> getInitialPage() throws IOException, ExtractionException {
        assertPageFetched();
        return toPage(initialData);
    }

    public InfoItemsPage<R> getPage(Page page) throws IOException, ExtractionException {
        if (!Page.isValid(page)) {
            throw new IllegalArgumentException("Page doesn't contain an URL");
        }
        return toPage(fetchJson(page.getUrl()));
    }

    @SuppressWarnings("unchecked")
    private InfoItemsPage<R> toPage(JsonObject data) {
        StreamInfoItemsCollector collector = new StreamInfoItemsCollector(getServiceId());
        for (Object item : data.getArray("items")) {
            collector.commit((JsonObject) item);
        }
        String next = data.getString("nextPage");
        return new InfoItemsPage<>((List<R>) (List<?>) collector.getItems(), next == null ? null : new Page(next));
    }

    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> itemsList;
        private final Page nextPage;

        public InfoItemsPage(List<T> itemsList, Page nextPage) {
            this.itemsList = itemsList;
            this.nextPage = nextPage;
        }

        public boolean hasNextPage() {
            return Page.isValid(nextPage);
        }

        public List<T> getItems() {
            return itemsList;
        }

        public Page getNextPage() {
            return nextPage;
        }
    }
}
