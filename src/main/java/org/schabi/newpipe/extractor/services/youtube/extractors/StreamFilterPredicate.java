/*
 * Stateless predicate that tests a nanojson JsonObject by delegating to YoutubeStreamExtractor.r,
 * so one instance can be shared. The combinators build composed predicates through the library
 * defaults.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class StreamFilterPredicate implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Anything other than a JsonObject throws ClassCastException; otherwise the result is
        // exactly what YoutubeStreamExtractor.r returns.
        return YoutubeStreamExtractor.r((JsonObject) obj);
    }

    @Override // java.util.function.Predicate
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override // java.util.function.Predicate
    public Predicate negate() {
        // Returns a predicate whose result is the opposite of this one's for every input.
        return Predicate$_CC.$default$negate(this);
    }

    @Override // java.util.function.Predicate
    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }
}
