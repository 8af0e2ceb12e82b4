// Stand-in for the google-iab billing connector (games.moisoni.google_iab), which no registry serves.
// Written from the calls of MainActivity; it answers unpaid unless a test set a purchase.
package games.moisoni.google_iab.models;

public class ProductInfo {
    private final String product;

    public ProductInfo(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }
}
