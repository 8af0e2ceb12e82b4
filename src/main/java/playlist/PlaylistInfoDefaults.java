/*
 * Gives fallback values for playlist items without reading the extractor. Callers get an empty
 * Description and the NORMAL playlist type, so they always have a usable value and never need a
 * null check.
 */
package playlist;

import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItemExtractor;
import org.schabi.newpipe.extractor.stream.Description;

public abstract class PlaylistInfoDefaults {
  public static Description getDescription(PlaylistInfoItemExtractor extractor) {
    return Description.EMPTY_DESCRIPTION;
  }

  public static PlaylistInfo.PlaylistType getPlaylistType(PlaylistInfoItemExtractor extractor) {
    return PlaylistInfo.PlaylistType.NORMAL;
  }
}
