/*
 * Maps each ImageSuffix to what SoundcloudParsingHelper.a returns for it and a URL prefix fixed at
 * construction. A whole stream of suffixes can then be mapped in one call.
 */
package soundcloud;

import java.util.function.Function;

import org.schabi.newpipe.extractor.services.soundcloud.SoundcloudParsingHelper;
import org.schabi.newpipe.extractor.utils.ImageSuffix;

public final class SoundcloudImageMapper implements Function<ImageSuffix, Object> {
  public final String urlPrefix;

  public SoundcloudImageMapper(final String urlPrefix) {
    this.urlPrefix = urlPrefix;
  }

  @Override
  public final Object apply(final ImageSuffix e) {
    return SoundcloudParsingHelper.a(urlPrefix, e);
  }
}
