/*
 * Accumulator that passes each character sequence to the add method of the StringUtil joiner being
 * filled.
 */
package org.jsoup.internal;

import java.util.function.BiConsumer;

public final class f_2 implements BiConsumer<StringUtil.StringJoiner, CharSequence> {

    @Override
    public void accept(StringUtil.StringJoiner j, CharSequence s) {
        j.add(s);
    }

}
