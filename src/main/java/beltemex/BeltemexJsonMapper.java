/*
 * Adapts a two-argument static call into a Function: the key bound at construction is passed, with
 * each JsonObject, to PeertubeParsingHelper.a, whose String result is returned.
 */
package beltemex;

import com.grack.nanojson.JsonObject;

import java.util.function.Function;

import org.schabi.newpipe.extractor.services.peertube.PeertubeParsingHelper;

public final class BeltemexJsonMapper implements Function<JsonObject, String> {
  public final String key;

  public BeltemexJsonMapper(final String key) {
    this.key = key;
  }

  @Override
  public final String apply(final JsonObject name) {
    return PeertubeParsingHelper.a(key, name);
  }
}
