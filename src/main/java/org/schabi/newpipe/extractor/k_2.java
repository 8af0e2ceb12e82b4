/*
 * Filter over streaming services that asks NewPipe.d about each service, always passing the name
 * captured at construction as the first argument.
 */
package org.schabi.newpipe.extractor;

import java.util.function.Predicate;

public final class k_2 implements Predicate<StreamingService> {
    public final String serviceName;

    public k_2(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override // java.util.function.Predicate
    public final boolean test(StreamingService streamingService) {
        return NewPipe.d(this.serviceName, streamingService);
    }
}
