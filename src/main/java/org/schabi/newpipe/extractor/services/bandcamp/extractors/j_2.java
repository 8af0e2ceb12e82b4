/*
 * Binary operator on two strings whose result comes from BandcampCommentsExtractor.a, called with
 * the two arguments in the order given.
 */
package org.schabi.newpipe.extractor.services.bandcamp.extractors;

import java.util.function.BinaryOperator;

public final class j_2 implements BinaryOperator<String> {

    @Override
    public String apply(String id, String lastWhoseRepliesToShow) {
        return BandcampCommentsExtractor.a(id, lastWhoseRepliesToShow);
    }

}
