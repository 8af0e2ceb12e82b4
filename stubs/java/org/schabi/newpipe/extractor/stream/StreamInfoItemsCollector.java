// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor.stream;

import com.grack.nanojson.JsonObject;

import java.util.Collections;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItemsCollector;

public class StreamInfoItemsCollector extends InfoItemsCollector<StreamInfoItem> {
    public StreamInfoItemsCollector(int serviceId) {
        super(serviceId);
    }

    /** Adds an item of the stand-in server: {"url","name","uploader","duration","views","uploaded","thumbnail"}. */
    public void commit(JsonObject json) {
        StreamInfoItem item = new StreamInfoItem(getServiceId(), json.getString("url"), json.getString("name"));
        item.setUploaderName(json.getString("uploader"));
        item.setDuration(json.getLong("duration", -1));
        item.setViewCount(json.getLong("views", -1));
        item.setTextualUploadDate(json.getString("uploaded"));
        item.setThumbnails(Collections.singletonList(new Image(json.getString("thumbnail"))));
        addItem(item);
    }
}
