// Stand-in for the CAS.AI ads SDK (com.cleversolutions.ads), which no registry serves.
// Written from the calls of MainActivity; it never has an ad to show: every load answers no fill.
package com.cleversolutions.ads.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdViewListener;
import com.cleversolutions.ads.MediationManager;

/** An empty view: setting its size loads the banner, which fails with no fill. */
public class CASBannerView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdViewListener adListener;

    public CASBannerView(Context context, MediationManager manager) {
        super(context);
    }

    public void setAdListener(AdViewListener adListener) {
        this.adListener = adListener;
    }

    public void setSize(AdSize size) {
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdViewFailed(this, new AdError(MediationManager.NO_FILL));
            }
        });
    }
}
