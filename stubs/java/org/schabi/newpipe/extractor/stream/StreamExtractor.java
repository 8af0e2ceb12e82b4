// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor.stream;

import com.grack.nanojson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsCollector;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

/** One stream of the stand-in server's catalog: BASE/stream?v=ID (ID from the url). */
public class StreamExtractor extends Extractor {
    private final String id;
    private JsonObject data;

    public StreamExtractor(StreamingService service, String url) throws ParsingException {
        super(service, url);
        this.id = idFromUrl(url, "v");
    }

    @Override
    public void onFetchPage(Downloader downloader) throws IOException, ExtractionException {
        data = fetchJson(getService().getBaseUrl() + "/stream?v=" + encode(id));
    }

    public String getId() throws ParsingException {
        return id;
    }

    public String getName() throws ParsingException {
        assertPageFetched();
        return data.getString("name");
    }

    public List<Image> getThumbnails() throws ParsingException {
        assertPageFetched();
        return Collections.singletonList(new Image(data.getString("thumbnail")));
    }

    public List<AudioStream> getAudioStreams() throws IOException, ExtractionException {
        assertPageFetched();
        List<AudioStream> streams = new ArrayList<>();
        for (Object o : data.getArray("audio")) {
            JsonObject stream = (JsonObject) o;
            streams.add(new AudioStream(stream.getString("url"), MediaFormat.getFromSuffix(stream.getString("format"))));
        }
        return streams;
    }

    public List<VideoStream> getVideoStreams() throws IOException, ExtractionException {
        assertPageFetched();
        List<VideoStream> streams = new ArrayList<>();
        for (Object o : data.getArray("video")) {
            JsonObject stream = (JsonObject) o;
            streams.add(new VideoStream(stream.getString("url"), MediaFormat.getFromSuffix(stream.getString("format")),
                    stream.getString("resolution"), stream.getBoolean("videoOnly", false)));
        }
        return streams;
    }

    /** The related streams the server lists, the first one to play next first. */
    public InfoItemsCollector<? extends InfoItem> getRelatedItems() throws IOException, ExtractionException {
        assertPageFetched();
        StreamInfoItemsCollector collector = new StreamInfoItemsCollector(getServiceId());
        for (Object item : data.getArray("related")) {
            collector.commit((JsonObject) item);
        }
        return collector;
    }
}
