/*
 * Stateless predicate that tests a nanojson JsonArray by delegating to YoutubeChannelExtractor.a,
 * so a single instance can be shared freely. The combinators below build composed predicates
 * through the library defaults.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonArray;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class ChannelArrayPredicate implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Anything other than a JsonArray fails the cast with ClassCastException; otherwise the
        // result is exactly what YoutubeChannelExtractor.a returns.
        return YoutubeChannelExtractor.a((JsonArray) obj);
    }

    @Override // java.util.function.Predicate
    public Predicate and(Predicate predicate) {
        // Short-circuits: the given predicate is tested only when this one returns true.
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override // java.util.function.Predicate
    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    @Override // java.util.function.Predicate
    public Predicate or(Predicate predicate) {
        // Short-circuits: the given predicate is tested only when this one returns false.
        return Predicate$_CC.$default$or(this, predicate);
    }
}
