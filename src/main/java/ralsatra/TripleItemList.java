/*
 * Passes the three arguments to n_2.a in the order given: audio, then video, then HLS.
 */
package ralsatra;

import java.util.List;

import org.schabi.newpipe.extractor.n_2;

public abstract class TripleItemList {
  public static List listOf(Object audioMediaFormat, Object videoMediaFormat, Object hlsMediaFormat) {
    return n_2.a(new Object[]{audioMediaFormat, videoMediaFormat, hlsMediaFormat});
  }
}
