/*
 * Builds a List of six elements in argument order by packing them into an array and passing it to
 * n_2.a.
 */
package app.lists;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class ListOfSix
{
    public static List listOf(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth)
    {
        return n_2.a(new Object[]{first, second, third, fourth, fifth, sixth});
    }
}
