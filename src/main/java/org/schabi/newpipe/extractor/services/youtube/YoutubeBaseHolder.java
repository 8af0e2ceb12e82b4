/*
 * An abstract class with no members, so it cannot be instantiated and adds no state.
 */
package org.schabi.newpipe.extractor.services.youtube;

public abstract class YoutubeBaseHolder {
}
