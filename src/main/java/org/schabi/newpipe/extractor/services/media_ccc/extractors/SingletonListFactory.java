/*
 * Puts one object into a one-element array and returns the List that n_2.a gives for it.
 */
package org.schabi.newpipe.extractor.services.media_ccc.extractors;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class SingletonListFactory {

    public static List wrapInList(final Object item) {
        return n_2.a(new Object[]{item});
    }
}
