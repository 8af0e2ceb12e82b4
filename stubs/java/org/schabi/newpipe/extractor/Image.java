// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor;

import java.io.Serializable;

public class Image implements Serializable {
    private final String url;

    public Image(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
