// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; no registry serves it), written from the app's calls.
// toString() is the constant's name (M4A, MP3), as the app compares it lower-cased.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    M4A, MP3;

    /** The format named like this file suffix, or null. */
    public static MediaFormat getFromSuffix(String suffix) {
        for (MediaFormat format : values()) {
            if (format.name().equalsIgnoreCase(suffix)) {
                return format;
            }
        }
        return null;
    }
}
