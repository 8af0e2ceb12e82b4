/*
 * Wraps one element in a fresh array and hands it to n_2.a.
 */
package beltemex;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class ObjectLists {
  public static List listOf(Object element) {
    return n_2.a(new Object[]{element});
  }
}
