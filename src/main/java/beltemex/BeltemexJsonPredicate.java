/*
 * Passes each JsonObject straight to PeertubeParsingHelper.b and returns its answer, so that
 * static check can be handed to any stream filter call.
 */
package beltemex;

import com.grack.nanojson.JsonObject;

import java.util.function.Predicate;

import org.schabi.newpipe.extractor.services.peertube.PeertubeParsingHelper;

/**
 * Stateless filter over BelteMex JSON items.
 */
public final class BeltemexJsonPredicate implements Predicate<JsonObject> {
  @Override
  public final boolean test(final JsonObject item) {
    return PeertubeParsingHelper.b(item);
  }
}
