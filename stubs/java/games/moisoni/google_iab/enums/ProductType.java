// Stand-in for the google-iab billing connector (games.moisoni.google_iab), which no registry serves.
// Written from the calls of MainActivity; it answers unpaid unless a test set a purchase.
package games.moisoni.google_iab.enums;

public enum ProductType {
    SUBS
}
