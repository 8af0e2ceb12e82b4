/*
 * Sends each JsonObject, with one MultiInfoItemsCollector bound at construction, to
 * SoundcloudParsingHelper.b. The collector is held by reference, so every accept call shares the
 * caller's instance.
 */
package soundcloud;

import com.grack.nanojson.JsonObject;

import java.util.function.Consumer;

import org.schabi.newpipe.extractor.MultiInfoItemsCollector;
import org.schabi.newpipe.extractor.services.soundcloud.SoundcloudParsingHelper;

public final class SoundcloudJsonConsumer implements Consumer<JsonObject> {
  public final MultiInfoItemsCollector collector;

  public SoundcloudJsonConsumer(final MultiInfoItemsCollector collector) {
    this.collector = collector;
  }

  @Override
  public final void accept(final JsonObject r) {
    SoundcloudParsingHelper.b(collector, r);
  }
}
