// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor.stream;

import java.io.Serializable;

import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream implements Serializable {
    private final String content;
    private final MediaFormat mediaFormat;

    protected Stream(String content, MediaFormat mediaFormat) {
        this.content = content;
        this.mediaFormat = mediaFormat;
    }

    /** The URL of the media. */
    public String getContent() {
        return content;
    }

    /** Null when the format is unknown. */
    public MediaFormat getFormat() {
        return mediaFormat;
    }
}
