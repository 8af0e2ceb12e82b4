/*
 * A Predicate over JsonObject values that delegates to MediaCCCLiveStreamExtractor.matchesText
 * with a text string fixed at construction.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class LiveStreamTextFilter implements Predicate {
    /**
     * The text is captured once and passed unchanged on every test call.
     */
    public final String text;

    public LiveStreamTextFilter(String text) {
        this.text = text;
    }

    @Override
    public final boolean test(Object obj) {
        // The argument order is text, then the cast object. Any element that is not a JsonObject
        // throws ClassCastException.
        return MediaCCCLiveStreamExtractor.matchesText(this.text, (JsonObject) obj);
    }

    /**
     * Composition goes through the Predicate$_CC defaults, with this filter as one operand.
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
