package com.raltalin.music;

import android.content.Context;
import android.net.Uri;

import org.codechimp.apprater.Market;

/**
 * Market whose store page URI is built from the app's package name.
 */
public class StoreMarket extends Market {
    @Override
    public Uri getMarketURI(Context context) {
        // The store URI is a resource prefix plus this app's package name.
        return Uri.parse(ResourceStrings.get(context, 2131952296) + context.getPackageName());
    }
}
