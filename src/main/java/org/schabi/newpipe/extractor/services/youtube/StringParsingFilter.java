/*
 * A stateless Predicate over String values whose verdict comes from
 * YoutubeParsingHelper.isStringAccepted.
 */
package org.schabi.newpipe.extractor.services.youtube;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class StringParsingFilter implements Predicate {
    public StringParsingFilter() {
    }

    @Override
    public final boolean test(Object obj) {
        // Input that is not a String throws ClassCastException here instead of reaching the
        // helper.
        return YoutubeParsingHelper.isStringAccepted((String) obj);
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
