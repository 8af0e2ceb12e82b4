// Stand-in for the CAS.AI ads SDK (com.cleversolutions.ads), which no registry serves.
// Written from the calls of MainActivity; it never has an ad to show: every load answers no fill,
// unless a test called MediationManager.setTestFill(true).
// The answer waits 7 s: while the banner loads, MainActivity.applyBannerView shows the remove-ads link in the ad slot
// for a 7 s countdown, and the answer (applyBannerView again) hides it, so an answer at once would hide it unseen.
package com.cleversolutions.ads.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdViewListener;
import com.cleversolutions.ads.MediationManager;

/** An empty view: setting its size loads the banner, which fails with no fill when the link's countdown ends. */
public class CASBannerView extends FrameLayout {
    /** The countdown of MainActivity's remove-ads link. */
    private static final long LOAD_MS = 7000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdViewListener adListener;

    public CASBannerView(Context context, MediationManager manager) {
        super(context);
    }

    public void setAdListener(AdViewListener adListener) {
        this.adListener = adListener;
    }

    public void setSize(AdSize size) {
        handler.postDelayed(() -> {
            if (adListener != null && MediationManager.hasTestFill()) {
                adListener.onAdViewLoaded(this);
            } else if (adListener != null) {
                adListener.onAdViewFailed(this, new AdError(MediationManager.NO_FILL));
            }
        }, LOAD_MS);
    }
}
