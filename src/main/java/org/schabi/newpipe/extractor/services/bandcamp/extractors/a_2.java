/*
 * Filter that keeps each non-null jsoup Element and drops nulls, using Objects.nonNull.
 */
package org.schabi.newpipe.extractor.services.bandcamp.extractors;

import java.util.Objects;

import java.util.function.Predicate;

import org.jsoup.nodes.Element;

public final class a_2 implements Predicate<Element> {
    @Override
    public boolean test(Element element) {
        return Objects.nonNull(element);
    }
}
