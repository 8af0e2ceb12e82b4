// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
package org.schabi.newpipe.extractor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Gathers the items of a page or of a stream's related items. */
public abstract class InfoItemsCollector<I extends InfoItem> {
    private final List<I> itemList = new ArrayList<>();
    private final int serviceId;

    protected InfoItemsCollector(int serviceId) {
        this.serviceId = serviceId;
    }

    public List<I> getItems() {
        return Collections.unmodifiableList(itemList);
    }

    protected int getServiceId() {
        return serviceId;
    }

    protected void addItem(I item) {
        itemList.add(item);
    }
}
