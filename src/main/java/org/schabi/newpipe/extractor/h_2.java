/*
 * Filter over media formats that asks MediaFormat.f about each candidate, with the numeric id
 * captured at construction always passed first.
 */
package org.schabi.newpipe.extractor;

import java.util.function.Predicate;

public final class h_2 implements Predicate<MediaFormat> {
    public final int formatId;

    public h_2(int formatId) {
        this.formatId = formatId;
    }

    @Override // java.util.function.Predicate
    public final boolean test(MediaFormat mediaFormat) {
        return MediaFormat.f(this.formatId, mediaFormat);
    }
}
