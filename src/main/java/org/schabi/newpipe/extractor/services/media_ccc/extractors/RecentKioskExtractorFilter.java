/*
 * A stateless Predicate over MediaCCCRecentKioskExtractor values whose verdict comes from
 * MediaCCCRecentKiosk.isExtractorAccepted.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class RecentKioskExtractorFilter implements Predicate {
    public RecentKioskExtractorFilter() {
    }

    @Override
    public final boolean test(Object obj) {
        // Only MediaCCCRecentKioskExtractor instances pass the cast. Anything else throws
        // ClassCastException.
        return MediaCCCRecentKiosk.isExtractorAccepted((MediaCCCRecentKioskExtractor) obj);
    }

    /**
     * and, negate and or are built by the Predicate$_CC defaults around this test.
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
