/*
 * Loads AppLovin banner ads through the SDK ad service and shows them in an AppLovinAdView created
 * on first success. requestAd asks for the next ad by size or by zone id, with this agent as load
 * listener. adReceived builds the view if needed, renders the ad and reports onAdLoaded, while
 * failedToReceiveAd maps the code through handleLoadError. The view is reused across loads until
 * disposeAd destroys it on the main thread and clears it, so the next successful load creates a
 * new one.
 */
package com.velvovik.adapters.applovin

import android.view.View
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationBannerAgent

class AppLovinBannerAgent(zone: String, private val sdk: AppLovinSdk) : MediationBannerAgent(zone),
        AppLovinAdClickListener, AppLovinAdLoadListener {

    private var adView: AppLovinAdView? = null
        private set(value) {
            field = value
        }

    override val view: AppLovinAdView?
        get() = adView

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        adView = null
    }

    override fun requestAd() {
        if (placementId.isEmpty()) {
            sdk.adService.loadNextAd(getAdSize(), this)
        } else {
            sdk.adService.loadNextAdForZoneId(placementId, this)
        }
    }

    override fun adClicked(ad: AppLovinAd) = onAdClicked()

    override fun adReceived(ad: AppLovinAd?) {
        // A null ad is reported as a load failure with code 0.
        if (ad == null) {
            onAdFailedToLoad("Ad lost view", 0)
            return
        }
        try {
            var view = adView
            if (view == null) {
                view = AppLovinAdView(sdk, getAdSize(), context)
                view.setAdClickListener(this)
                view.layoutParams = createLayoutParams()
                adView = view
                // Visibility is read back after being set. If it did not take effect, the load
                // fails with 360000 as the third argument and the view stays stored.
                view.visibility = View.VISIBLE
                if (view.visibility != View.VISIBLE) {
                    onAdFailedToLoad("Ad blocked by OS", 0, 360000)
                    return
                }
            }
            view.renderAd(ad)
            onAdLoaded()
        } catch (e: Throwable) {
            // Exceptions here, including "Wrong size" from getAdSize, become load failures with
            // code 0.
            onAdFailedToLoad(e.toString(), 0)
        }
    }

    override fun failedToReceiveAd(errorCode: Int) {
        handleLoadError(errorCode)
    }

    /**
     * Runs for the target given to destroyMainThread, and only AppLovinAdView targets get
     * destroy().
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AppLovinAdView) {
            target.destroy()
        }
    }

    override fun pause() {
        adView?.pause()
    }

    override fun resume() {
        adView?.resume()
    }

    private fun getAdSize(): AppLovinAdSize {
        // sizeId 0 maps to BANNER and 1 to LEADER. Any other id throws, which adReceived turns
        // into a load failure but requestAd does not catch.
        return when (sizeId) {
            0 -> AppLovinAdSize.BANNER
            1 -> AppLovinAdSize.LEADER
            else -> throw Exception("Wrong size")
        }
    }
}
