/*
 * Filter over media formats that asks MediaFormat.a about each candidate, with the key captured at
 * construction always passed as the first argument.
 */
package org.schabi.newpipe.extractor;

import java.util.function.Predicate;

public final class d_2 implements Predicate<MediaFormat> {
    public final String key;

    public d_2(String key) {
        this.key = key;
    }

    @Override // java.util.function.Predicate
    public final boolean test(MediaFormat mediaFormat) {
        return MediaFormat.a(this.key, mediaFormat);
    }
}
