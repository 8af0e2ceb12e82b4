/*
 * Loads and shows AppLovin rewarded ads through an AppLovinIncentivizedInterstitial. Each
 * requestAd creates a new one, default or for the zone, stores it and preloads it with this agent
 * as load listener. showAd displays it only when the SDK reports it ready, passing this agent for
 * reward, display and click callbacks. Only a verified reward reports completion, and quota,
 * rejection and validation-failure callbacks do nothing.
 */
package com.velvovik.adapters.applovin

import android.app.Activity
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent

class AppLovinRewardedAgent(zone: String, private val sdk: AppLovinSdk) : MediationAgent(zone),
        AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener,
        AppLovinAdRewardListener {

    private var incentivizedInterstitial: AppLovinIncentivizedInterstitial? = null

    /**
     * Needs the base cache state and a stored interstitial. requestAd stores the interstitial
     * before the preload result arrives.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && incentivizedInterstitial != null

    override fun disposeAd() {
        super.disposeAd()
        incentivizedInterstitial = null
    }

    override fun requestAd() {
        val interstitial = if (placementId.isEmpty()) {
            AppLovinIncentivizedInterstitial.create(sdk)
        } else {
            AppLovinIncentivizedInterstitial.create(placementId, sdk)
        }
        incentivizedInterstitial = interstitial
        interstitial.preload(this)
    }

    /**
     * The loaded ad object is not kept, and showing uses the stored interstitial instead.
     */
    override fun adReceived(ad: AppLovinAd) = onAdLoaded()

    override fun failedToReceiveAd(errorCode: Int) {
        handleLoadError(errorCode)
    }

    override fun showAd(activity: Activity) {
        val ad = incentivizedInterstitial
        if (ad != null && ad.isAdReadyToDisplay) {
            // The second argument is the reward listener. The third, the video playback listener,
            // is passed as null.
            ad.show(activity, this, null, this, this)
        } else {
            onAdNotReadyToShow()
        }
    }

    override fun userOverQuota(ad: AppLovinAd?, response: Map<String, String>?) = Unit

    override fun validationRequestFailed(ad: AppLovinAd?, errorCode: Int) = Unit

    override fun userRewardRejected(ad: AppLovinAd?, response: Map<String, String>?) = Unit

    override fun userRewardVerified(ad: AppLovinAd?, response: Map<String, String>?) = onAdCompleted()

    override fun adDisplayed(ad: AppLovinAd) = onAdShown()

    override fun adHidden(ad: AppLovinAd) = onAdClosed()

    override fun adClicked(ad: AppLovinAd) = onAdClicked()
}
