/*
 * Returns the List that n_2.a produces from a one-element array holding the item.
 */
package org.schabi.newpipe.extractor.services.youtube;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class ItemListWrapper {

    public static List toItemList(final Object item) {
        return n_2.a(new Object[]{item});
    }
}
