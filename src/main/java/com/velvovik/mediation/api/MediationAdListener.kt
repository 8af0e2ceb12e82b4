/*
 * Receives lifecycle callbacks for a MediationAd, from load through impression, show, click, hide
 * and close, or a show failure with an AdError. It also supplies the context service and the
 * Activity to present on.
 */
package com.velvovik.mediation.api

import android.app.Activity
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.AdError

interface MediationAdListener : DebugUnit {

    fun getContextService(): ContextService

    fun onAdLoaded(ad: MediationAd)

    /**
     * May return null when no Activity is available.
     */
    fun getPresentingActivity(ad: MediationAd): Activity?

    fun onAdImpression(ad: MediationAd)

    fun onAdShown(ad: MediationAd)

    fun onAdClicked(ad: MediationAd)

    fun onAdHidden(ad: MediationAd)

    fun onAdClosed(ad: MediationAd)

    fun onAdShowFailed(ad: MediationAd, error: AdError)

}
