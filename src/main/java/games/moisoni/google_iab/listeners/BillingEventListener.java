/*
 * Declares six callbacks for billing events, carrying purchase details, a connector with a
 * response, a product type with a list, or a plain List.
 */
package games.moisoni.google_iab.listeners;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.PurchaseInfo;

import java.util.List;

public interface BillingEventListener {
    void a(PurchaseInfo purchaseInfo);

    void b(BillingConnector billingConnector, BillingResponse billingResponse);

    void c(List list);

    void d(PurchaseInfo purchaseInfo);

    void e(ProductType productType, List list);

    void f(List list);
}
