/*
 * Builds an unmodifiable two-element list in argument order through the shared helper, which
 * throws if either argument is null.
 */
package org.schabi.newpipe.extractor.services.bandcamp.extractors;

import java.util.List;

public abstract class f_2 {

    public static List a(Object first,
                         Object second) {
        return org.schabi.newpipe.extractor.n_2.a(new Object[]{first, second});
    }

}
