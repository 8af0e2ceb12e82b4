/*
 * A stateless Predicate over JsonObject values, with YoutubeChannelHelper.acceptsChannelEntry
 * deciding each case.
 */
package org.schabi.newpipe.extractor.services.youtube;

import com.grack.nanojson.JsonObject;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class ChannelJsonFilterK implements Predicate {
    public ChannelJsonFilterK() {
    }

    @Override
    public final boolean test(Object obj) {
        // A non-JsonObject element throws ClassCastException before acceptsChannelEntry is
        // reached.
        return YoutubeChannelHelper.acceptsChannelEntry((JsonObject) obj);
    }

    /**
     * Composition is delegated to the Predicate$_CC defaults.
     */
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }
}
