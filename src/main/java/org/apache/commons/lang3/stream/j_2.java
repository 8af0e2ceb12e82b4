/*
 * Finisher that turns the accumulated list into an array by passing it to Streams.ArrayCollector.b
 * along with the collector given at construction.
 */
package org.apache.commons.lang3.stream;

import java.util.List;
import java.util.function.Function;

public final class j_2<T> implements Function<List<T>, T[]> {

    public final Streams.ArrayCollector<T> collector;

    public j_2(Streams.ArrayCollector<T> collector) {
        this.collector = collector;
    }

    @Override
    public T[] apply(List<T> t) {
        return (T[]) Streams.ArrayCollector.b(collector, t);
    }
}
