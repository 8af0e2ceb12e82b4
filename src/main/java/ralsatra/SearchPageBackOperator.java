/*
 * Exposes SoundcloudSearchExtractor.b as an IntUnaryOperator, so this int-to-int static step can
 * go wherever such an operator is expected.
 */
package ralsatra;

import java.util.function.IntUnaryOperator;

import org.schabi.newpipe.extractor.services.soundcloud.extractors.SoundcloudSearchExtractor;

public final class SearchPageBackOperator implements IntUnaryOperator {
  @Override
  public final int applyAsInt(final int operand) {
    return SoundcloudSearchExtractor.b(operand);
  }
}
