// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class VideoStream extends Stream {
    private final String resolution;
    private final boolean isVideoOnly;

    public VideoStream(String content, MediaFormat mediaFormat, String resolution, boolean isVideoOnly) {
        super(content, mediaFormat);
        this.resolution = resolution;
        this.isVideoOnly = isVideoOnly;
    }

    /** Such as "720p". */
    public String getResolution() {
        return resolution;
    }

    public boolean isVideoOnly() {
        return isVideoOnly;
    }
}
