// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService(0, "YouTube");
    public static final StreamingService SoundCloud = new StreamingService(1, "SoundCloud");

    private ServiceList() {
    }

    public static List<StreamingService> all() {
        return Collections.unmodifiableList(Arrays.asList(YouTube, SoundCloud));
    }
}
