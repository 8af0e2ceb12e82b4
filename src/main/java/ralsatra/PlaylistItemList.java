/*
 * Puts the single item in a new array and passes it to n_2.a.
 */
package ralsatra;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class PlaylistItemList {
  public static List listOf(Object item) {
    return n_2.a(new Object[]{item});
  }
}
