/*
 * Filter over media formats that asks MediaFormat.g about each candidate, with the key captured at
 * construction always passed as the first argument.
 */
package org.schabi.newpipe.extractor;

import java.util.function.Predicate;

public final class g_2 implements Predicate<MediaFormat> {
    public final String key;

    public g_2(String key) {
        this.key = key;
    }

    @Override // java.util.function.Predicate
    public final boolean test(MediaFormat mediaFormat) {
        return MediaFormat.g(this.key, mediaFormat);
    }
}
