// Stand-in for the CAS.AI ads SDK (com.cleversolutions.ads), which no registry serves.
// Written from the calls of MainActivity; it never has an ad to show: every load answers no fill.
package com.cleversolutions.ads;

import com.cleversolutions.ads.android.CASBannerView;

public interface AdViewListener {
    void onAdViewPresented(CASBannerView view, AdStatusHandler ad);

    void onAdViewClicked(CASBannerView view);

    void onAdViewFailed(CASBannerView view, AdError error);

    void onAdViewLoaded(CASBannerView view);
}
