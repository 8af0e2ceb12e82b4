/*
 * Mapping that casts each object to JsonObject through the stored class; null maps to null, and
 * any other value that is not a JsonObject throws ClassCastException.
 */
package org.schabi.newpipe.extractor.services.bandcamp.extractors;

import com.grack.nanojson.JsonObject;

import java.util.function.Function;

public final class h_2 implements Function<Object, JsonObject> {
    public final Class<JsonObject> type;

    public h_2(Class<JsonObject> type) {
        this.type = type;
    }

    @Override
    public JsonObject apply(Object o) {
        return type.cast(o);
    }
}
