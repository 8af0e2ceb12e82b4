/*
 * Combiner that appends the right builder's text onto the left one and returns the left builder,
 * changed in place.
 */
package org.apache.commons.lang3.stream;

import java.util.function.BinaryOperator;

public final class c_2 implements BinaryOperator<StringBuilder> {

    @Override
    public StringBuilder apply(StringBuilder t, StringBuilder u) {
        return t.append(u);
    }

}
