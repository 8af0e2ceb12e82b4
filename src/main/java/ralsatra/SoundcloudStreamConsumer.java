/*
 * Binds an extractor, a boolean flag and a result list, then passes each JsonObject with them to
 * SoundcloudStreamExtractor.b so the call can run inside forEach.
 */
package ralsatra;

import com.grack.nanojson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import org.schabi.newpipe.extractor.services.soundcloud.extractors.SoundcloudStreamExtractor;

public final class SoundcloudStreamConsumer implements Consumer<JsonObject> {
  public final SoundcloudStreamExtractor extractor;
  public final boolean includeComments;
  /**
   * Stored by reference, so every accept call shares this list with the code that built the
   * consumer rather than a private copy.
   */
  public final List results;

  public SoundcloudStreamConsumer(final SoundcloudStreamExtractor extractor, final boolean includeComments,
      final List results) {
    this.extractor = extractor;
    this.includeComments = includeComments;
    this.results = results;
  }

  @Override
  public final void accept(final JsonObject c) {
    SoundcloudStreamExtractor.b(extractor, includeComments, results, c);
  }
}
