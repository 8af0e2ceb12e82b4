/*
 * Loads one AppLovin interstitial ad and keeps it until disposed. requestAd asks the ad service
 * for an interstitial-sized ad or a zone's ad, and adReceived stores it. isAdCached needs both the
 * base cache state and a stored ad. showAd wraps the stored ad in a new AppLovinInterstitialAd for
 * the given activity and registers this agent for display and click callbacks. Those callbacks are
 * forwarded as shown, closed and clicked events.
 */
package com.velvovik.adapters.applovin

import android.app.Activity
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent

class AppLovinInterstitialAgent(zone: String, private val sdk: AppLovinSdk) : MediationAgent(zone),
        AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

    private var ad: AppLovinAd? = null

    override val isAdCached: Boolean
        get() = super.isAdCached && ad != null

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }

    override fun requestAd() {
        if (placementId.isEmpty()) {
            sdk.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
        } else {
            sdk.adService.loadNextAdForZoneId(placementId, this)
        }
    }

    override fun adReceived(ad: AppLovinAd) {
        this.ad = ad
        onAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        handleLoadError(errorCode)
    }

    override fun showAd(activity: Activity) {
        val ad = ad
        // Without a loaded ad it reports not ready. The stored ad is not cleared by showing; only
        // disposeAd removes it.
        if (ad == null) {
            onAdNotReadyToShow()
            return
        }
        val interstitialAd = AppLovinInterstitialAd.create(sdk, activity)
        interstitialAd.setAdClickListener(this)
        interstitialAd.setAdDisplayListener(this)
        interstitialAd.showAndRender(ad)
    }

    override fun adDisplayed(ad: AppLovinAd) = onAdShown()

    override fun adHidden(ad: AppLovinAd) = onAdClosed()

    override fun adClicked(ad: AppLovinAd) = onAdClicked()
}
