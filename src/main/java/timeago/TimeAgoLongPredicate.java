/*
 * Exposes TimeAgoParser.b as a stateless Predicate, so it can filter boxed Long values.
 */
package timeago;

import java.util.function.Predicate;

import org.schabi.newpipe.extractor.localization.TimeAgoParser;

public final class TimeAgoLongPredicate implements Predicate<Long> {
  @Override
  public final boolean test(final Long textualUploadDateCount) {
    return TimeAgoParser.b(textualUploadDateCount);
  }
}
