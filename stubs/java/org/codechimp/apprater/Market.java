// Stand-in for AppRater (org.codechimp.apprater), which no registry serves.
// Written from the calls of MainActivity (AppRater) and StoreMarket (Market).
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

/** A store: the address of the app's page there (StoreMarket). */
public abstract class Market {
    public abstract Uri getMarketURI(Context context);
}
