/*
 * Filter on URL strings that leaves each decision to BandcampExtractorHelper.d.
 */
package org.schabi.newpipe.extractor.services.bandcamp.extractors;

import java.util.function.Predicate;

public final class n_2 implements Predicate<String> {
    @Override
    public boolean test(String url) {
        return BandcampExtractorHelper.d(url);
    }
}
