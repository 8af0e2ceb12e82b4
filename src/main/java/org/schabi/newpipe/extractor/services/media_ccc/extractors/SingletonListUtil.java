/*
 * Returns the List that n_2.a produces from a one-element array holding the given object.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class SingletonListUtil {

    public static List toList(final Object item) {
        return n_2.a(new Object[]{item});
    }

}
