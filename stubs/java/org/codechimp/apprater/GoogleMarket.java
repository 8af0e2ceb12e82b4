// Stand-in for AppRater (org.codechimp.apprater), which no registry serves.
// Written from the calls of MainActivity (AppRater) and StoreMarket (Market).
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

/** The market AppRater uses: the app's page in the Play store app. */
public class GoogleMarket extends Market {
    @Override
    public Uri getMarketURI(Context context) {
        return Uri.parse("market://details?id=" + context.getPackageName());
    }
}
