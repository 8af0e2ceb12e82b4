/*
 * A stateless Predicate over MediaCCCLiveStreamMapperDTO values that leaves each decision to
 * MediaCCCLiveStreamExtractor.isDtoAccepted, so one instance can serve any number of streams.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class LiveStreamDtoFilter implements Predicate {
    public LiveStreamDtoFilter() {
    }

    @Override
    public final boolean test(Object obj) {
        // Other input types throw ClassCastException here instead of yielding false.
        return MediaCCCLiveStreamExtractor.isDtoAccepted((MediaCCCLiveStreamExtractor.MediaCCCLiveStreamMapperDTO) obj);
    }

    /**
     * and, negate and or build composed predicates through the Predicate$_CC defaults, with this
     * filter as an operand.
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
