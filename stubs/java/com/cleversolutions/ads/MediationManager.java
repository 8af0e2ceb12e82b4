// Stand-in for the CAS.AI ads SDK (com.cleversolutions.ads), which no registry serves.
// Written from the calls of MainActivity; it never has an ad to show: every load answers no fill.
package com.cleversolutions.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediationManager {
    /** What a load or a show answers: there is never an ad. */
    public static final String NO_FILL = "No Fill";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdLoadCallback> onAdLoadEvent = new CopyOnWriteArrayList<>();

    /** Made by CAS.buildManager()...initialize(activity), which then loads each ad type that is not a banner. */
    public MediationManager(AdType[] adTypes) {
        for (AdType type : adTypes) {
            if (type == AdType.Interstitial) {
                loadInterstitial();
            }
        }
    }

    public List<AdLoadCallback> getOnAdLoadEvent() {
        return onAdLoadEvent;
    }

    /** Return ads (shown when the user comes back to the app) are never shown by the stand-in. */
    public void disableAppReturnAds() {
    }

    public void loadInterstitial() {
        handler.post(() -> {
            for (AdLoadCallback callback : onAdLoadEvent) {
                callback.onAdFailedToLoad(AdType.Interstitial, NO_FILL);
            }
        });
    }

    public void showInterstitial(Activity activity, AdCallback callback) {
        handler.post(() -> callback.onShowFailed(NO_FILL));
    }
}
