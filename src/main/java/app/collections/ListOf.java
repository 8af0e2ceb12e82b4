/*
 * Builds a one-element List by wrapping the element in an array for n_2.a.
 */
package app.collections;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class ListOf
{
    public static List listOf(Object element)
    {
        return n_2.a(new Object[]{element});
    }
}
