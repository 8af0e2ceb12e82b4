/*
 * Function that maps each ItagInfo to the result of YoutubeStreamExtractor.c, called with the
 * extractor and the boolean captured at construction. The flag is fixed for each instance, so
 * running c with both flag values takes two mappers.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import j$.util.function.Function$_CC;

import java.util.function.Function;

public final class ItagInfoMapper implements Function {
    public final YoutubeStreamExtractor extractor;
    public final boolean flag;

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The ItagInfo is passed last, after the extractor and the flag; a value of another type
        // fails the cast.
        return YoutubeStreamExtractor.c(this.extractor, this.flag, (ItagInfo) obj);
    }

    @Override // java.util.function.Function
    public Function andThen(Function function) {
        // Runs this mapping first and then feeds its result into the given function; compose runs
        // in the reverse order.
        return Function$_CC.$default$andThen(this, function);
    }

    @Override // java.util.function.Function
    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }

    public ItagInfoMapper(YoutubeStreamExtractor extractor, boolean flag) {
        this.extractor = extractor;
        this.flag = flag;
    }
}
