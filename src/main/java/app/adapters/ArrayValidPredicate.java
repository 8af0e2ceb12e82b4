/*
 * Adapts a static check to java.util.function.Predicate: test casts its argument to String[] and
 * returns whatever Parser.b reports, while and, negate and or reuse the Predicate$_CC default
 * combinators.
 */
package app.adapters;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import org.schabi.newpipe.extractor.utils.Parser;

public final class ArrayValidPredicate implements Predicate
{
    public ArrayValidPredicate()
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
     * An argument that is not a String[] throws ClassCastException before Parser.b runs.
     */
    @Override public final boolean test(Object value)
    {
        return Parser.b(((String[])value));
    }
}
