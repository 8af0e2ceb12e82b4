// Stand-in for AppRater (org.codechimp.apprater), which no registry serves.
// Written from the calls of MainActivity (AppRater) and StoreMarket (Market).
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

/** The store whose page the rate button opens. */
public abstract class Market {
    public abstract Uri getMarketURI(Context context);
}
