/*
 * Exposes Parser.a as a BinaryOperator over two Strings, the shape that map and collector merge
 * functions take; andThen comes from the BiFunction$_CC default.
 */
package app.adapters;

import j$.util.function.BiFunction$_CC;

import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import org.schabi.newpipe.extractor.utils.Parser;

public final class StringMergeOperator implements BinaryOperator
{
    public StringMergeOperator()
    {
        super();
    }

    @Override public BiFunction andThen(Function after)
    {
        return BiFunction$_CC.$default$andThen(this, after);
    }

    @Override public final Object apply(Object first, Object second)
    {
        // Both arguments must be Strings, or the casts throw ClassCastException.
        return Parser.a(((String)first), ((String)second));
    }
}
