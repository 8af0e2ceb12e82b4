/*
 * Turns a fixed String key into a Function over map entries: apply casts its argument to Map.Entry
 * and returns Utils.b of the key and that entry, while andThen and compose use the Function$_CC
 * defaults.
 */
package app.adapters;

import j$.util.function.Function$_CC;

import java.util.Map;
import java.util.function.Function;

import org.schabi.newpipe.extractor.utils.Utils;

public final class KeyedEntryFunction implements Function
{
    public final String key;

    public KeyedEntryFunction(String key)
    {
        super();
        this.key = key;
    }

    @Override public Function andThen(Function after)
    {
        return Function$_CC.$default$andThen(this, after);
    }

    @Override public final Object apply(Object entry)
    {
        return Utils.b(this.key, ((Map.Entry)entry));
    }

    @Override public Function compose(Function before)
    {
        return Function$_CC.$default$compose(this, before);
    }
}
