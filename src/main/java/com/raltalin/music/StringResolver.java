package com.raltalin.music;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Turns resource ids into strings by running the resource text through StringCipher, two
 * unescaping steps and an HTML-wrapper strip, caching each result by id. When decoding fails it
 * returns the raw resource text, caching it only while no decode has ever succeeded, so after a
 * first success a failing id is read again on every call.
 */
public class StringResolver {

    private static final ConcurrentHashMap<Integer, String> cache = new ConcurrentHashMap<>();
    private static StringCipher decoder = null;
    private static boolean decodedOnce = false;

    // Decodes the stored resource string; falls back to the raw resource when decoding fails.
    public static synchronized String getString(Context context, int stringResId) {
        // Lazy creation is guarded by the method's synchronized lock, so only one decoder is
        // built.
        initDecoder();

        String value;

        try {
            if (cache.containsKey(stringResId)) {
                return cache.get(stringResId);
            }

            value = new String(decoder.decrypt(context.getString(stringResId)));
            value = StringEscapeUtils.a(value);
            value = StringEscapeUtils.b(value);
            value = AppUtils.stripHtmlWrapper(value);
            cache.putIfAbsent(stringResId, value);
            decodedOnce = true;
        } catch (Exception e) {

            // Another path may already have cached this id, so the cached value wins over the raw
            // text.
            if (cache.containsKey(stringResId)) {
                return cache.get(stringResId);
            }

            value = context.getString(stringResId);
            if (!decodedOnce) {
                cache.putIfAbsent(stringResId, value);
            }
        }
        return value;
    }

    private static void initDecoder() {
        if (decoder == null) {
            decoder = new StringCipher();
        }
    }
}
