/*
 * A Predicate over JsonObject values that delegates to YoutubeParsingHelper.jsonKeyMatches with a
 * token fixed at construction.
 */
package org.schabi.newpipe.extractor.services.youtube;

import com.grack.nanojson.JsonObject;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class JsonKeyMatcher implements Predicate {
    /**
     * The token is stored once and reused unchanged for every object tested.
     */
    public final String token;

    public JsonKeyMatcher(String token) {
        this.token = token;
    }

    @Override
    public final boolean test(Object obj) {
        // The token goes first and the cast object second. Any non-JsonObject element throws
        // ClassCastException instead of returning false.
        return YoutubeParsingHelper.jsonKeyMatches(this.token, (JsonObject) obj);
    }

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
