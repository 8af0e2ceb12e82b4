// Stand-in for the CAS.AI ads SDK (com.cleversolutions.ads), which no registry serves.
// Written from the calls of MainActivity; it never has an ad to show: every load answers no fill,
// unless a test called setTestFill(true).
package com.cleversolutions.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediationManager {
    /** What a load or a show answers: there is never an ad. */
    public static final String NO_FILL = "No Fill";

    private static boolean testFill;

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

    /**
     * For tests only: the networks then have an ad of each type, which loads and shows (and is closed at once)
     * as when one answered; {@code false} answers no fill again.
     */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    /** Whether a test set a fill. */
    public static boolean hasTestFill() {
        return testFill;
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
                if (testFill) {
                    callback.onAdLoaded(AdType.Interstitial);
                } else {
                    callback.onAdFailedToLoad(AdType.Interstitial, NO_FILL);
                }
            }
        });
    }

    public void showInterstitial(Activity activity, AdCallback callback) {
        handler.post(() -> {
            if (!testFill) {
                callback.onShowFailed(NO_FILL);
                return;
            }
            callback.onShown(new AdStatusHandler() {
            });
            callback.onClosed();
        });
    }
}
