// Stand-in for the google-iab billing connector (games.moisoni.google_iab), which no registry serves.
// Written from the calls of MainActivity; it answers unpaid unless a test set a purchase.
package games.moisoni.google_iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import games.moisoni.google_iab.enums.ErrorType;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.ProductInfo;
import games.moisoni.google_iab.models.PurchaseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects at once to a store that sells the subscription ids it was given. The store holds no
 * purchase and the purchase flow is cancelled, unless a test called {@link #setTestPurchase(String)}.
 * Events reach the listener on the main thread, after the call that caused them.
 */
public class BillingConnector {
    private static final String TAG = "BillingConnector";

    private static PurchaseInfo testPurchase;
    private static boolean testPurchaseAcknowledged;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<String> subscriptionIds = Collections.emptyList();
    private boolean shouldAutoAcknowledge;
    private boolean shouldEnableLogging;
    private BillingEventListener billingEventListener;

    /**
     * For tests only: the store then holds a purchase of {@code productId}, as after the user bought it,
     * not yet acknowledged. connect() reports it (onPurchasedProductsFetched) and subscribe(activity,
     * productId) completes with it (onProductsPurchased); with autoAcknowledge() either then acknowledges
     * it once (onPurchaseAcknowledged). {@code null} empties the store again.
     */
    public static void setTestPurchase(String productId) {
        testPurchase = productId == null ? null : new PurchaseInfo(productId);
        testPurchaseAcknowledged = false;
    }

    public BillingConnector(Context context, String base64Key) {
    }

    public BillingConnector setSubscriptionIds(List<String> subscriptionIds) {
        this.subscriptionIds = subscriptionIds;
        return this;
    }

    public BillingConnector autoAcknowledge() {
        shouldAutoAcknowledge = true;
        return this;
    }

    /** Only in-app products are consumed; a subscription never is. */
    public BillingConnector autoConsume() {
        return this;
    }

    public BillingConnector enableLogging() {
        shouldEnableLogging = true;
        return this;
    }

    public void setBillingEventListener(BillingEventListener billingEventListener) {
        this.billingEventListener = billingEventListener;
    }

    /** Fetches the subscriptions and the purchases of them that the store holds. */
    public BillingConnector connect() {
        handler.post(() -> {
            if (billingEventListener == null) return;
            List<ProductInfo> products = new ArrayList<>();
            for (String id : subscriptionIds) {
                products.add(new ProductInfo(id));
            }
            log("products fetched: " + products.size());
            billingEventListener.onProductsFetched(products);

            List<PurchaseInfo> purchases = new ArrayList<>();
            if (testPurchase != null && subscriptionIds.contains(testPurchase.getProduct())) {
                purchases.add(testPurchase);
            }
            log("purchases fetched: " + purchases.size());
            billingEventListener.onPurchasedProductsFetched(ProductType.SUBS, purchases);
            for (PurchaseInfo purchase : purchases) {
                acknowledge(purchase);
            }
        });
        return this;
    }

    public void subscribe(Activity activity, String productId) {
        handler.post(() -> {
            if (billingEventListener == null) return;
            PurchaseInfo purchase = testPurchase;
            if (purchase == null || !purchase.getProduct().equals(productId)) {
                BillingResponse response = new BillingResponse(ErrorType.USER_CANCELED, "purchase of " + productId + " cancelled");
                log(response.toString());
                billingEventListener.onBillingError(this, response);
                return;
            }
            log("purchased: " + productId);
            billingEventListener.onProductsPurchased(Collections.singletonList(purchase));
            acknowledge(purchase);
        });
    }

    /** Ends the connection: no event reaches the listener after it. */
    public void release() {
        billingEventListener = null;
    }

    private void acknowledge(PurchaseInfo purchase) {
        if (shouldAutoAcknowledge && !testPurchaseAcknowledged) {
            testPurchaseAcknowledged = true;
            log("acknowledged: " + purchase.getProduct());
            billingEventListener.onPurchaseAcknowledged(purchase);
        }
    }

    private void log(String message) {
        if (shouldEnableLogging) Log.d(TAG, message);
    }
}
