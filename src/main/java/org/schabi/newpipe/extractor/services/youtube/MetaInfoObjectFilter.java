/*
 * A stateless Predicate whose verdict comes from YoutubeMetaInfoHelper.isAcceptedMetaInfo, applied
 * to any object.
 */
package org.schabi.newpipe.extractor.services.youtube;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class MetaInfoObjectFilter implements Predicate {
    public MetaInfoObjectFilter() {
    }

    @Override
    public final boolean test(Object obj) {
        // No cast is made here, so the raw object reaches the helper, and any type check is left
        // to that helper.
        return YoutubeMetaInfoHelper.isAcceptedMetaInfo(obj);
    }

    /**
     * Composition goes through the Predicate$_CC defaults.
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
