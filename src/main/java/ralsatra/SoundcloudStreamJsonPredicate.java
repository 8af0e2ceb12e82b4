/*
 * Turns SoundcloudStreamExtractor.a into a Predicate over JsonObject that keeps no state, so one
 * instance can serve any number of filter calls.
 */
package ralsatra;

import com.grack.nanojson.JsonObject;

import java.util.function.Predicate;

import org.schabi.newpipe.extractor.services.soundcloud.extractors.SoundcloudStreamExtractor;

public final class SoundcloudStreamJsonPredicate implements Predicate<JsonObject> {
  @Override
  public final boolean test(final JsonObject x) {
    return SoundcloudStreamExtractor.a(x);
  }
}
