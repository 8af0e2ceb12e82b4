// Stand-in for the CAS.AI ads SDK (com.cleversolutions.ads), which no registry serves.
// Written from the calls of MainActivity; it never has an ad to show: every load answers no fill.
package com.cleversolutions.ads;

public final class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
