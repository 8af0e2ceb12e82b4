/*
 * Supplies fallback values for comment items, one static method per property. Each method takes
 * the extractor but never reads it. Text fields fall back to the empty string, flags to false,
 * counts to -1, links to an empty list, and replies and upload date to null.
 */
package comments;

import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.comments.CommentsInfoItemExtractor;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.stream.Description;

public abstract class CommentsInfoItemDefaults {
  public static String getThumbnailUrl(CommentsInfoItemExtractor extractor) {
    return "";
  }

  public static Description getDescription(CommentsInfoItemExtractor extractor) {
    return Description.EMPTY_DESCRIPTION;
  }

  /**
   * Returns -1 rather than 0, so a caller can tell this fallback apart from a comment whose count
   * really is zero.
   */
  public static int getLikeCount(CommentsInfoItemExtractor extractor) {
    return -1;
  }

  /**
   * Null rather than an empty Page, so callers must null-check before asking for more replies.
   */
  public static Page getReplies(CommentsInfoItemExtractor extractor) {
    return null;
  }

  public static int getReplyCount(CommentsInfoItemExtractor extractor) {
    return -1;
  }

  public static int getHeartCount(CommentsInfoItemExtractor extractor) {
    return -1;
  }

  public static String getTextualLikeCount(CommentsInfoItemExtractor extractor) {
    return "";
  }

  public static String getTextualUploadDate(CommentsInfoItemExtractor extractor) {
    return "";
  }

  /**
   * Returns null rather than a DateWrapper, so callers must check before reading the date;
   * getTextualUploadDate returns the empty string instead.
   */
  public static DateWrapper getUploadDate(CommentsInfoItemExtractor extractor) {
    return null;
  }

  /**
   * Collections.emptyList is shared and immutable, so callers must not add links to the returned
   * list.
   */
  public static List getLinks(CommentsInfoItemExtractor extractor) {
    return Collections.emptyList();
  }

  public static String getAuthorUrl(CommentsInfoItemExtractor extractor) {
    return "";
  }

  public static String getAuthorName(CommentsInfoItemExtractor extractor) {
    return "";
  }

  public static boolean isChannelOwner(CommentsInfoItemExtractor extractor) {
    return false;
  }

  public static boolean isHeartedByCreator(CommentsInfoItemExtractor extractor) {
    return false;
  }

  public static boolean isPinned(CommentsInfoItemExtractor extractor) {
    return false;
  }

  public static boolean isVerified(CommentsInfoItemExtractor extractor) {
    return false;
  }

  public static boolean isPaid(CommentsInfoItemExtractor extractor) {
    return false;
  }
}
