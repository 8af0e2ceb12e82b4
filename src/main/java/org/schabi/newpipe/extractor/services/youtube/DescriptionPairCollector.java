/*
 * A Consumer that hands each JsonObject, with the same two lists every time, to
 * YoutubeDescriptionHelper.collectDescriptionPair.
 */
package org.schabi.newpipe.extractor.services.youtube;

import com.grack.nanojson.JsonObject;

import j$.util.function.Consumer$_CC;

import java.util.List;
import java.util.function.Consumer;

public final class DescriptionPairCollector implements Consumer {
    /**
     * The lists are stored by reference, so every accepted element works against the same two list
     * objects.
     */
    public final List sourceList;
    public final List targetList;

    public DescriptionPairCollector(List sourceList, List targetList) {
        this.sourceList = sourceList;
        this.targetList = targetList;
    }

    @Override
    public final void accept(Object obj) {
        // The lists come first and the cast element last. An element that is not a JsonObject
        // throws ClassCastException.
        YoutubeDescriptionHelper.collectDescriptionPair(this.sourceList, this.targetList, (JsonObject) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
