// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor.downloader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.extractor.localization.Localization;

/** An HTTP request an extractor hands to the {@link Downloader}. */
public class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headersMap;
    private final byte[] dataToSend;
    private final Localization localization;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend,
                   Localization localization) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headersMap = Collections.unmodifiableMap(
                headers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(headers));
        this.dataToSend = dataToSend;
        this.localization = localization;
    }

    public String httpMethod() {
        return httpMethod;
    }

    public String url() {
        return url;
    }

    /** Never null. */
    public Map<String, List<String>> headers() {
        return headersMap;
    }

    /** The body to send, or null. */
    public byte[] dataToSend() {
        return dataToSend;
    }

    public Localization localization() {
        return localization;
    }
}
