package com.raltalin.music;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Decodes string resources once and caches the plaintext by resource id for the life of the
 * process.
 */
public abstract class ResourceStrings {

    // Cache of decoded strings: resource id → plaintext.
    private static final ConcurrentHashMap cache = new ConcurrentHashMap();

    // Decoder initialised lazily; null until first use.
    private static volatile CryptoHelper decoder = null;

    // Set once any string has been decoded successfully.
    private static volatile boolean decoderReady = false;

    public static String get(final Context context, final int resId) {
        return getResourceString(context, resId);
    }

    public static String getString(final Context context, final int resId) {
        return getResourceString(context, resId);
    }

    /**
     * Returns the decoded text of the given string resource, caching it by resource id.
     */
    public static String getResourceString(final Context context, final int resId) {
        // Fast path: already decoded.
        String cached = (String) cache.get(resId);
        if (cached != null) {
            return cached;
        }

        // Ensure the decoder is ready
        if (decoder == null) {
            synchronized (ResourceStrings.class) {
                if (decoder == null) {
                    decoder = new CryptoHelper();
                }
            }
        }

        // Re-checks the cache after decoder setup, since another thread may have decoded this id
        // in the meantime.
        cached = (String) cache.get(resId);
        if (cached != null) {
            return cached;
        }

        // Decode under the class lock after re-checking the cache.
        synchronized (ResourceStrings.class) {
            // The final check under the lock guarantees each id is decoded at most once per
            // successful decode.
            cached = (String) cache.get(resId);
            if (cached != null) {
                return cached;
            }
            try {
                final String decoded = MusicApplication.stripCDATA(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeXml(new String(decoder.decrypt(context.getString(resId))))));
                cache.put(resId, decoded);
                decoderReady = true;
                return decoded;
            } catch (Exception e) {
                // On failure fall back to the raw resource string.
                final String fallback = context.getString(resId);
                // Once any decode has succeeded, a failure is returned raw but not cached, so the
                // id is retried on the next call.
                if (!decoderReady) {
                    // Cache the raw string only while no decode has succeeded yet.
                    cache.put(resId, fallback);
                }

                return fallback;
            }
        }
    }
}
