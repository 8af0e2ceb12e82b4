/*
 * Stateless predicate that is true exactly when its argument, typed as an InfoItemExtractor, is
 * not null.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import j$.util.Objects;
import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import org.schabi.newpipe.extractor.InfoItemExtractor;

public final class InfoItemNonNullPredicate implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Casting null never fails, so a null yields false; a non-null value of another type
        // throws ClassCastException rather than returning false.
        return Objects.nonNull((InfoItemExtractor) obj);
    }

    @Override // java.util.function.Predicate
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override // java.util.function.Predicate
    public Predicate negate() {
        // Returns a predicate that is true only for null arguments, and that still throws for
        // values of the wrong type.
        return Predicate$_CC.$default$negate(this);
    }

    @Override // java.util.function.Predicate
    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }
}
