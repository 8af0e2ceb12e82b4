/*
 * A Predicate over JsonObject values that asks MediaCCCLiveStreamExtractor.matchesName, passing a
 * fixed name string each time.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class LiveStreamJsonFilter implements Predicate {
    /**
     * The name is set once and reused unchanged for every object tested by this instance.
     */
    public final String name;

    public LiveStreamJsonFilter(String name) {
        this.name = name;
    }

    @Override
    public final boolean test(Object obj) {
        // The name comes first and the cast object second. Non-JsonObject input throws
        // ClassCastException.
        return MediaCCCLiveStreamExtractor.matchesName(this.name, (JsonObject) obj);
    }

    /**
     * and, negate and or come from the Predicate$_CC defaults, so they evaluate this test as an
     * operand.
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
