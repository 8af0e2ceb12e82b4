/*
 * Binds a TimeAgoParser and an input text, then tests each Character-to-Long entry by calling
 * TimeAgoParser.f with all three, for use as a stream filter.
 */
package timeago;

import java.util.Map;
import java.util.function.Predicate;

import org.schabi.newpipe.extractor.localization.TimeAgoParser;

public final class TimeAgoEntryPredicate implements Predicate<Map.Entry<Character, Long>> {
  public final TimeAgoParser parser;
  public final String text;

  public TimeAgoEntryPredicate(final TimeAgoParser parser, final String text) {
    this.parser = parser;
    this.text = text;
  }

  @Override
  public final boolean test(final Map.Entry<Character, Long> timeAgoPatternEntry) {
    return TimeAgoParser.f(parser, text, timeAgoPatternEntry);
  }
}
