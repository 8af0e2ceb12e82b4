/*
 * A Consumer that appends each MetaInfo it receives to one list supplied by the caller, so the
 * results are read from that list afterwards.
 */
package org.schabi.newpipe.extractor.services.youtube;

import j$.util.function.Consumer$_CC;

import java.util.List;
import java.util.function.Consumer;

import org.schabi.newpipe.extractor.MetaInfo;

public final class MetaInfoListCollector implements Consumer {
    /**
     * The list is held by reference. Appends show up in the caller's list, in arrival order.
     */
    public final List metaInfos;

    public MetaInfoListCollector(List metaInfos) {
        this.metaInfos = metaInfos;
    }

    @Override
    public final void accept(Object obj) {
        // Any non-MetaInfo element throws ClassCastException before add runs.
        this.metaInfos.add((MetaInfo) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
