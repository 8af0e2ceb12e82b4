/*
 * Combiner for two partial lists that passes the merge to Streams.ArrayCollector.a and returns
 * whatever list that gives back.
 */
package org.apache.commons.lang3.stream;

import java.util.List;
import java.util.function.BinaryOperator;

public final class k_2<T> implements BinaryOperator<List<T>> {

    @Override
    public List<T> apply(List<T> t, List<T> u) {
        return Streams.ArrayCollector.a(t, u);
    }

}
