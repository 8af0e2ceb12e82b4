/*
 * A Function that maps each Map.Entry to whatever MediaCCCLiveStreamExtractor.mapEntry returns,
 * always pairing it with one JsonObject captured at construction.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import com.grack.nanojson.JsonObject;

import j$.util.function.Function$_CC;

import java.util.Map;
import java.util.function.Function;

public final class LiveStreamEntryMapper implements Function {
    /**
     * The same JsonObject goes alongside every entry this mapper handles.
     */
    public final JsonObject json;

    public LiveStreamEntryMapper(JsonObject json) {
        this.json = json;
    }

    @Override
    public final Object apply(Object obj) {
        // Input that is not a Map.Entry throws ClassCastException. The result type is whatever
        // mapEntry returns.
        return MediaCCCLiveStreamExtractor.mapEntry(this.json, (Map.Entry) obj);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }

    /**
     * compose and andThen chain functions through the Function$_CC defaults.
     */
    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }
}
