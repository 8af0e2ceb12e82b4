/*
 * A Predicate over String values that delegates to YoutubeParsingHelper.urlMatches, passing a URL
 * fixed at construction.
 */
package org.schabi.newpipe.extractor.services.youtube;

import j$.util.function.Predicate$_CC;

import java.net.URL;
import java.util.function.Predicate;

public final class UrlMatchPredicate implements Predicate {
    /**
     * The same URL object is compared against every tested string.
     */
    public final URL url;

    public UrlMatchPredicate(URL url) {
        this.url = url;
    }

    @Override
    public final boolean test(Object obj) {
        // The URL goes first and the cast string second. Non-String input throws
        // ClassCastException instead of returning false.
        return YoutubeParsingHelper.urlMatches(this.url, (String) obj);
    }

    /**
     * Composition uses the Predicate$_CC defaults.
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
