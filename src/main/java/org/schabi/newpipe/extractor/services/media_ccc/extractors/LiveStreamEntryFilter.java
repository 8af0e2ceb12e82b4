/*
 * A stateless Predicate over Map.Entry values, with the verdict for each entry left to
 * MediaCCCLiveStreamExtractor.isEntryAccepted.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import j$.util.function.Predicate$_CC;

import java.util.Map;
import java.util.function.Predicate;

public final class LiveStreamEntryFilter implements Predicate {
    public LiveStreamEntryFilter() {
    }

    @Override
    public final boolean test(Object obj) {
        // An element that is not a Map.Entry throws ClassCastException before the helper runs.
        return MediaCCCLiveStreamExtractor.isEntryAccepted((Map.Entry) obj);
    }

    /**
     * Composition is delegated to the Predicate$_CC defaults and evaluates this test as one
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
