/*
 * Presents the CAS SDK to Google Mobile Ads as a mediation adapter. Version reporting turns dotted
 * version strings into VersionInfo, and initialization reports success at once. Every ad format's
 * load is funnelled through dispatchLoad, which asks BridgeLoadManager for a loader matching the
 * configuration. It hands that loader the configuration and callback, or fails the callback when
 * none is found.
 */
package com.velvovik.adapters.google.core

import android.content.Context

import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper

class CASBridge : Adapter() {

    override fun getSDKVersionInfo(): VersionInfo {
        // Needs at least three parts, and parts past the third are ignored. For example, 4.1.2
        // gives VersionInfo(4, 1, 2), while a two-part string falls back to 0.0.0.
        val sdkVersion = CAS.getSDKVersion().split('.')
        return if (sdkVersion.size >= 3) VersionInfo(
            sdkVersion[0].toInt(),
            sdkVersion[1].toInt(),
            sdkVersion[2].toInt()
        ) else {
            VersionInfo(0, 0, 0)
        }
    }

    override fun getVersionInfo(): VersionInfo {
        val versions =
            "24.9.0.0".split('.')
        return if (versions.size >= 4) VersionInfo(
            versions[0].toInt(),
            versions[1].toInt(),
            versions[2].toInt() * 100 + versions[3].toInt()
        ) else {
            VersionInfo(0, 0, 0)
        }
    }

    override fun initialize(
        context: Context,
        callback: InitializationCompleteCallback,
        configurations: List<MediationConfiguration>
    ) {
        // Reports success immediately and ignores both the context and the configurations.
        callback.onInitializationSucceeded()
    }

    override fun loadAppOpenAd(
        configuration: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) {
        dispatchLoad(configuration, callback)
    }

    override fun loadBannerAd(
        configuration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        dispatchLoad(configuration, callback)
    }

    override fun loadInterstitialAd(
        configuration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        dispatchLoad(configuration, callback)
    }

    override fun loadNativeAdMapper(
        configuration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
    ) {
        dispatchLoad(configuration, callback)
    }

    override fun loadRewardedAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        dispatchLoad(configuration, callback)
    }

    private fun dispatchLoad(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<*, *>
    ) {
        // Every format shares this path. A missing loader fails the callback with code 10 and the
        // com.velvovik domain, and returns without calling load.
        val loader = BridgeLoadManager.findLoader(configuration)
        if (loader == null) {
            callback.onFailure(
                AdError(
                    10,
                    "Invalid load state",
                    "com.velvovik"
                )
            )
            return
        }
        // The callback is handed over unchanged with the configuration, and this bridge makes no
        // further calls on it.
        loader.load(configuration, callback)
    }
}
