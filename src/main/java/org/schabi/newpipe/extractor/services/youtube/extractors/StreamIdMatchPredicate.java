/*
 * Predicate that tests each JsonObject by calling YoutubeStreamExtractor.j with a target id fixed
 * at construction. An instance checks against only that one id, so testing a different id needs a
 * new instance. The combinators build composed predicates through the library defaults.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class StreamIdMatchPredicate implements Predicate {
    public final String targetId;

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The target id goes first and the object second; a non-JsonObject argument fails the cast
        // before j runs.
        return YoutubeStreamExtractor.j(this.targetId, (JsonObject) obj);
    }

    @Override // java.util.function.Predicate
    public Predicate and(Predicate predicate) {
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

    public StreamIdMatchPredicate(String targetId) {
        this.targetId = targetId;
    }
}
