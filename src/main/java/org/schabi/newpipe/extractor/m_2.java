/*
 * Builds an unmodifiable list of exactly the five arguments in order, and throws
 * NullPointerException if any one is null.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class m_2 {
    public static List a(Object first, Object second, Object third, Object fourth, Object fifth) {
        return n_2.a(new Object[]{first, second, third, fourth, fifth});
    }
}
