/*
 * Filter on strings that leaves each decision to BandcampChannelExtractor.d.
 */
package org.schabi.newpipe.extractor.services.bandcamp.extractors;

import java.util.function.Predicate;

public final class d_2 implements Predicate<String> {
    @Override
    public boolean test(String omoi) {
        return BandcampChannelExtractor.d(omoi);
    }
}
