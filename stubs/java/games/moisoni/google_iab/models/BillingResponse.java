// Stand-in for the google-iab billing connector (games.moisoni.google_iab), which no registry serves.
// Written from the calls of MainActivity; it answers unpaid unless a test set a purchase.
package games.moisoni.google_iab.models;

import games.moisoni.google_iab.enums.ErrorType;

public class BillingResponse {
    private final ErrorType errorType;
    private final String debugMessage;

    public BillingResponse(ErrorType errorType, String debugMessage) {
        this.errorType = errorType;
        this.debugMessage = debugMessage;
    }

    @Override
    public String toString() {
        return errorType + ": " + debugMessage;
    }
}
