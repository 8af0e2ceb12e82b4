/*
 * Holds a parser and an input text and tests each candidate string by handing all three to
 * TimeAgoParser.a. A stream of strings can then be filtered against the same text.
 */
package timeago;

import java.util.function.Predicate;

import org.schabi.newpipe.extractor.localization.TimeAgoParser;

public final class TimeAgoStringPredicate implements Predicate<String> {
  public final TimeAgoParser parser;
  public final String text;

  public TimeAgoStringPredicate(final TimeAgoParser parser, final String text) {
    this.parser = parser;
    this.text = text;
  }

  @Override
  public final boolean test(final String textPatternEntry) {
    return TimeAgoParser.a(parser, text, textPatternEntry);
  }
}
