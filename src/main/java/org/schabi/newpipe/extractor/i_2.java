/*
 * Filter over streaming services that asks NewPipe.c about each service, always passing the id
 * captured at construction as the first argument.
 */
package org.schabi.newpipe.extractor;

import java.util.function.Predicate;

public final class i_2 implements Predicate<StreamingService> {
    public final int serviceId;

    public i_2(int serviceId) {
        this.serviceId = serviceId;
    }

    @Override // java.util.function.Predicate
    public final boolean test(StreamingService streamingService) {
        return NewPipe.c(this.serviceId, streamingService);
    }
}
