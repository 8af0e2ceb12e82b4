/*
 * A Function that maps each String through YoutubeDescriptionHelper.mapDescriptionString, using a
 * pattern string fixed at construction.
 */
package org.schabi.newpipe.extractor.services.youtube;

import j$.util.function.Function$_CC;

import java.util.function.Function;

public final class DescriptionStringMapper implements Function {
    /**
     * The same pattern is passed with every input this mapper handles.
     */
    public final String pattern;

    public DescriptionStringMapper(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public final Object apply(Object obj) {
        // Input that is not a String throws ClassCastException. The pattern goes first and the
        // string second.
        return YoutubeDescriptionHelper.mapDescriptionString(this.pattern, (String) obj);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }

    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }
}
