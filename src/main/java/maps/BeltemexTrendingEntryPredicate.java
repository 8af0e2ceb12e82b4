/*
 * Binds a trending type string to a Predicate over String-to-Boolean map entries. Each test
 * forwards that type and the entry to PeertubeTrendingLinkHandlerFactory.a.
 */
package maps;

import java.util.Map;
import java.util.function.Predicate;

import org.schabi.newpipe.extractor.services.peertube.linkHandler.PeertubeTrendingLinkHandlerFactory;

public final class BeltemexTrendingEntryPredicate implements Predicate<Map.Entry<String, Boolean>> {
  /**
   * Fixed at construction and passed unchanged to every test call.
   */
  public final String trendingType;

  public BeltemexTrendingEntryPredicate(final String trendingType) {
    this.trendingType = trendingType;
  }

  @Override
  public final boolean test(final Map.Entry<String, Boolean> entry) {
    return PeertubeTrendingLinkHandlerFactory.a(trendingType, entry);
  }
}
