/*
 * A Function that maps each JsonObject to the result of MediaCCCLiveStreamExtractor.mapByKey,
 * always using one key fixed at construction.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Function$_CC;

import java.util.function.Function;

public final class LiveStreamKeyMapper implements Function {
    /**
     * The same key is used for every object this mapper is applied to.
     */
    public final String key;

    public LiveStreamKeyMapper(String key) {
        this.key = key;
    }

    @Override
    public final Object apply(Object obj) {
        // A non-JsonObject element throws ClassCastException before mapByKey is called.
        return MediaCCCLiveStreamExtractor.mapByKey(this.key, (JsonObject) obj);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }

    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }
}
