/*
 * Wraps the single argument in an array and returns n_2.a of it.
 */
package soundcloud;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class SingleLists {
  public static List listOf(Object mediaFormat) {
    return n_2.a(new Object[]{mediaFormat});
  }
}
