/*
 * Adapts Utils.c to a Predicate over Strings, so it can filter streams or collections; and, negate
 * and or come from the Predicate$_CC defaults.
 */
package app.adapters;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import org.schabi.newpipe.extractor.utils.Utils;

public final class StringValidPredicate implements Predicate
{
    public StringValidPredicate()
    {
        super();
    }

    @Override public Predicate and(Predicate other)
    {
        return Predicate$_CC.$default$and(this, other);
    }

    @Override public Predicate negate()
    {
        return Predicate$_CC.$default$negate(this);
    }

    @Override public Predicate or(Predicate other)
    {
        return Predicate$_CC.$default$or(this, other);
    }

    /**
     * A null argument reaches Utils.c unchanged, since casting null to String succeeds.
     */
    @Override public final boolean test(Object value)
    {
        return Utils.c(((String)value));
    }
}
