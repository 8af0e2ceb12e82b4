/*
 * Function that applies YoutubeStreamExtractor.f to each JsonObject, passing a String key fixed at
 * construction as the first argument. Because the key is stored, one mapper can be reused across
 * many objects.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Function$_CC;

import java.util.function.Function;

public final class StreamFieldMapper implements Function {
    public final String key;

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // Anything other than a JsonObject throws ClassCastException before f is called.
        return YoutubeStreamExtractor.f(this.key, (JsonObject) obj);
    }

    @Override // java.util.function.Function
    public Function andThen(Function function) {
        // Runs this mapping first and then the given function; compose runs them in the reverse
        // order.
        return Function$_CC.$default$andThen(this, function);
    }

    @Override // java.util.function.Function
    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }

    public StreamFieldMapper(String key) {
        this.key = key;
    }
}
