/*
 * Maps each regex MatchResult to a Character-to-Long entry by passing it, with a parser fixed at
 * construction, to TimeAgoParser.e, ready for stream map calls.
 */
package timeago;

import java.util.Map;
import java.util.function.Function;
import java.util.regex.MatchResult;

import org.schabi.newpipe.extractor.localization.TimeAgoParser;

public final class TimeAgoMatchMapper implements Function<MatchResult, Map.Entry<Character, Long>> {
  public final TimeAgoParser parser;

  public TimeAgoMatchMapper(final TimeAgoParser parser) {
    this.parser = parser;
  }

  @Override
  public final Map.Entry<Character, Long> apply(final MatchResult r) {
    return TimeAgoParser.e(parser, r);
  }
}
