/*
 * Feeds each track JsonObject, together with a fixed collector and list, to
 * SoundcloudPlaylistExtractor.a, so that call can be passed to forEach.
 */
package ralsatra;

import com.grack.nanojson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import org.schabi.newpipe.extractor.services.soundcloud.extractors.SoundcloudPlaylistExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItemsCollector;

public final class SoundcloudPlaylistItemsConsumer implements Consumer<JsonObject> {
  /**
   * The collector and list are held by reference, not copied, so every accept call works on the
   * same two objects the caller passed in.
   */
  public final StreamInfoItemsCollector collector;
  public final List items;

  public SoundcloudPlaylistItemsConsumer(final StreamInfoItemsCollector collector, final List items) {
    this.collector = collector;
    this.items = items;
  }

  @Override
  public final void accept(final JsonObject track) {
    SoundcloudPlaylistExtractor.a(collector, items, track);
  }
}
