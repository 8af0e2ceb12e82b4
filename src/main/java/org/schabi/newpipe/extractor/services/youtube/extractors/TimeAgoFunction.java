/*
 * Function that maps each JsonObject to the result of YoutubeStreamExtractor.s, called with the
 * TimeAgoParser captured at construction. That one parser is shared by every call, so all the
 * objects this function maps are read with the same parser.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Function$_CC;

import java.util.function.Function;

import org.schabi.newpipe.extractor.localization.TimeAgoParser;

public final class TimeAgoFunction implements Function {
    public final TimeAgoParser parser;

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The parser goes first and the object second; a non-JsonObject argument fails the cast
        // before s runs.
        return YoutubeStreamExtractor.s(this.parser, (JsonObject) obj);
    }

    @Override // java.util.function.Function
    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override // java.util.function.Function
    public Function compose(Function function) {
        // Runs the given function first and feeds its result into this mapping; andThen runs them
        // in the reverse order.
        return Function$_CC.$default$compose(this, function);
    }

    public TimeAgoFunction(TimeAgoParser timeAgoParser) {
        this.parser = timeAgoParser;
    }
}
