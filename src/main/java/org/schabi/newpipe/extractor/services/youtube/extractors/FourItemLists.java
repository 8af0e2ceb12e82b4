/*
 * Packs four values into an array in argument order and returns the list that n_2.a builds from
 * it.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class FourItemLists {
    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return n_2.a(new Object[]{first, second, third, fourth});
    }
}
