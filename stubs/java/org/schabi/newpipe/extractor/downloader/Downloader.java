// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/** Does the HTTP work of the extractors; the app supplies the implementation (HttpDownloader) via NewPipe.init. */
public abstract class Downloader {
    public Response get(String url) throws IOException, ReCaptchaException {
        return execute(new Request("GET", url, null, null, NewPipe.getPreferredLocalization()));
    }

    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
