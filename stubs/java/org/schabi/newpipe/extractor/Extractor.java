// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

/** Base of the extractors: fetchPage() GETs the stand-in server's JSON once, through NewPipe's Downloader. */
public abstract class Extractor {
    private final StreamingService service;
    private final String url;
    private final Downloader downloader;
    private boolean pageFetched = false;

    protected Extractor(StreamingService service, String url) {
        this.service = service;
        this.url = url;
        this.downloader = NewPipe.getDownloader();
        if (downloader == null) {
            throw new NullPointerException("NewPipe.init() gave no Downloader");
        }
    }

    public void fetchPage() throws IOException, ExtractionException {
        if (pageFetched) {
            return;
        }
        onFetchPage(downloader);
        pageFetched = true;
    }

    public abstract void onFetchPage(Downloader downloader) throws IOException, ExtractionException;

    protected void assertPageFetched() {
        if (!pageFetched) {
            throw new IllegalStateException("fetchPage() has not run yet");
        }
    }

    public String getUrl() {
        return url;
    }

    public StreamingService getService() {
        return service;
    }

    public int getServiceId() {
        return service.getServiceId();
    }

    public Downloader getDownloader() {
        return downloader;
    }

    /** GETs a URL of the stand-in server; a 404 is a ParsingException, another non-200 code an ExtractionException. */
    protected JsonObject fetchJson(String jsonUrl) throws IOException, ExtractionException {
        Response response = downloader.get(jsonUrl);
        if (response.responseCode() == 404) {
            throw new ParsingException("Content not available: " + jsonUrl);
        }
        if (response.responseCode() != 200) {
            throw new ExtractionException("HTTP " + response.responseCode() + " for " + jsonUrl);
        }
        try {
            return JsonParser.object().from(response.responseBody());
        } catch (JsonParserException e) {
            throw new ParsingException("Could not parse the reply of " + jsonUrl, e);
        }
    }

    /** The URL's parameter of this name, else its last path segment. */
    protected static String idFromUrl(String url, String parameter) throws ParsingException {
        if (url != null) {
            Matcher m = Pattern.compile("[?&]" + parameter + "=([^&#]+)").matcher(url);
            String id = m.find() ? decode(m.group(1)) : url.replaceAll("[?#].*", "").replaceAll("/+$", "")
                    .replaceAll(".*/", "");
            if (!id.isEmpty() && !id.contains(":")) {
                return id;
            }
        }
        throw new ParsingException("No id in url: " + url);
    }

    protected static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
