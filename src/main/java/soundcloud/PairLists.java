/*
 * Places both arguments, first then second, in one array handed to n_2.a.
 */
package soundcloud;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class PairLists {
  public static List listOf(Object first, Object second) {
    return n_2.a(new Object[]{first, second});
  }
}
