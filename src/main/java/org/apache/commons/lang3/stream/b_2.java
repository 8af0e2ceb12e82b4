/*
 * Accumulator that appends each element to a StringBuilder via append(Object); a null element
 * appends the text null.
 */
package org.apache.commons.lang3.stream;

import java.util.function.BiConsumer;

public final class b_2 implements BiConsumer<StringBuilder, Object> {

    @Override
    public void accept(StringBuilder input, Object t) {
        input.append(t);
    }

}
