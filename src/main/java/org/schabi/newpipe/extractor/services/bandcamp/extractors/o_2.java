/*
 * Maps each image suffix to a string by calling BandcampExtractorHelper.c with a base URL fixed at
 * construction, so a single instance serves every suffix for that base.
 */
package org.schabi.newpipe.extractor.services.bandcamp.extractors;

import java.util.function.Function;

import org.schabi.newpipe.extractor.utils.ImageSuffix;

public final class o_2 implements Function<ImageSuffix, String> {

    public final String baseUrl;

    public o_2(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String apply(ImageSuffix imageSuffix) {
        return BandcampExtractorHelper.c(baseUrl, imageSuffix);
    }

}
