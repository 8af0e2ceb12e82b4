// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor;

import java.io.Serializable;

/** A further page of a list: the stand-in server's URL of it. */
public class Page implements Serializable {
    private final String url;

    public Page(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public static boolean isValid(Page page) {
        return page != null && page.getUrl() != null && !page.getUrl().isEmpty();
    }
}
