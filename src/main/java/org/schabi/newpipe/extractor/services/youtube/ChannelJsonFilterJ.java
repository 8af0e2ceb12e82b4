/*
 * A stateless Predicate over JsonObject values that delegates each test to
 * YoutubeChannelHelper.acceptsChannelNode.
 */
package org.schabi.newpipe.extractor.services.youtube;

import com.grack.nanojson.JsonObject;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class ChannelJsonFilterJ implements Predicate {
    public ChannelJsonFilterJ() {
    }

    @Override
    public final boolean test(Object obj) {
        // Any element that is not a JsonObject throws ClassCastException at this cast.
        return YoutubeChannelHelper.acceptsChannelNode((JsonObject) obj);
    }

    /**
     * and, negate and or are built through the Predicate$_CC defaults.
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
