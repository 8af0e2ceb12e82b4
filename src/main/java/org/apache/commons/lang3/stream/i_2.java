/*
 * Filter that keeps elements which are instances of the stored class or its subtypes; null
 * elements never pass, because Class.isInstance returns false for null.
 */
package org.apache.commons.lang3.stream;

import java.util.function.Predicate;

public final class i_2 implements Predicate<Object> {

    public final Class<?> type;

    public i_2(Class<?> type) {
        this.type = type;
    }

    @Override
    public boolean test(Object t) {
        return type.isInstance(t);
    }

}
