// Stand-in for the CAS.AI ads SDK (com.cleversolutions.ads), which no registry serves.
// Written from the calls of MainActivity; it never has an ad to show: every load answers no fill.
package com.cleversolutions.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
