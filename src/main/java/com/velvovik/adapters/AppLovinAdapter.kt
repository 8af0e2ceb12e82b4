/*
 * Connects the mediation core to the AppLovin SDK. initAds collects placement IDs from Core
 * parameter sets and applies privacy, logging, package-name and mute settings. It then starts the
 * SDK with this object as the initialization listener, and onSdkInitialized reports success
 * through initRequest. The placementIds set is shared state: every Core-source loadAd overload
 * goes through validatePlacementId, which accepts only IDs gathered in initAds, so Core ads load
 * only after initAds has run. Non-Core sources get demand loaders or fall back to the base class,
 * and one native loader is cached for reuse while its placement ID matches.
 */
package com.velvovik.adapters

import android.util.Log

import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.velvovik.adapters.applovin.core.AppLovinSdkManager
import com.velvovik.adapters.applovin.core.AppLovinStateTracker
import com.velvovik.adapters.applovin.demand.AppLovinDemandBannerLoader
import com.velvovik.adapters.applovin.demand.AppLovinDemandFullscreenLoader
import com.velvovik.adapters.applovin.demand.AppLovinDemandRewardedLoader
import com.velvovik.adapters.applovin.AppLovinBannerAdLoader
import com.velvovik.adapters.applovin.AppLovinPackageNameOverride
import com.velvovik.adapters.applovin.AppLovinFullscreenAdLoader
import com.velvovik.adapters.applovin.AppLovinNativeAdLoader
import com.velvovik.adapters.applovin.AppLovinRewardedAdLoader
import com.velvovik.internal.CASUtils
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

import org.json.JSONException

class AppLovinAdapter : MediationAdapterBase(), AppLovinSdk.SdkInitializationListener {

    /**
     * Filled only in initAds from Core parameters. Whether it is empty decides between preload
     * mode and MAX mediation, and validatePlacementId rejects any ID that is not in it.
     */
    private val placementIds = HashSet<String>()
    /**
     * Returned again by the native loadAd when a request carries the same placement ID. A request
     * for another ID gets a fresh loader that is not stored here.
     */
    private var nativeAdLoader: AppLovinNativeAdLoader? = null

    override fun getAdapterVersion() = "13.5.1.1"

    override fun getMinSDKVersion(): String = "13.5.1"

    override fun getSDKVersion(): String {
        return AppLovinSdk.VERSION
    }

    override fun getActivityClass(): Class<*> {
        return AppLovinFullscreenActivity::class.java
    }

    override fun supportBidding(): Int {
        return 4199
    }

    override fun isInitialized(): Boolean {
        // False while no SDK instance has been stored, because the safe call yields null and null
        // is not equal to true.
        return AppLovinSdkManager.getSdk()?.isInitialized == true
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        // A null consent value leaves the AppLovin consent flag untouched, while the CCPA opt-out
        // value is always forwarded.
        privacy.getConsentForSource(5)?.let {
            AppLovinPrivacySettings.setHasUserConsent(it)
        }
        privacy.isCcpaOptOut().let {
            AppLovinPrivacySettings.setDoNotSell(it)
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        // Has no effect until initAds stores an SDK instance.
        AppLovinSdkManager.getSdk()?.settings?.setMuted(muted)
    }

    override fun initAds(request: MediationInitAdRequest) {
        // Checked before any SDK work: an app ID of any length other than 86, including an empty
        // one, ends initialization with an error.
        if (request.getAppId().length != 86) {
            request.reportError(AdError(10, "App Id is empty or invalid"))
            return
        }
        val mrecKey = "" + "mrec"
        // Only parameter sets whose source name contains Core contribute IDs. Null values are
        // skipped, and duplicate IDs collapse in the set.
        for (parameters in request.getParameterList()) {
            if (parameters.getSourceName().contains("Core")) {
                parameters.getKeys().forEach {
                    if (!it.startsWith("") && !it.startsWith(mrecKey))
                        return@forEach
                    val id = parameters.getStringParameter(it)
                    if (id != null) placementIds.add(id)
                }
            }
        }

        // An empty set after the loop means preload mode, where the SDK is later started without
        // MAX mediation and without ad unit IDs.
        val usePreloadMode = placementIds.isEmpty()

        // Age-restricted users stop initialization before the SDK is touched, and the error code
        // differs between preload mode and configured placements.
        if (request.privacy.isAgeRestricted()) {
            request.reportError(
                AdError(
                    (if (usePreloadMode) 2
                    else 10), "Blocked under COPPA restrictions"
                )
            )
            return
        }

        val context = contextService.context

        // Privacy flags are pushed before the SDK instance is created and initialized.
        onUserPrivacyChanged(request.privacy)

        val sdk = AppLovinSdk.getInstance(context)
        // Stores the instance so isInitialized and onMuteAdSoundsChanged can reach it. Preload is
        // enabled only when use_preload equals 1, with 0 as the default.
        AppLovinSdkManager.setSdk(sdk)
        AppLovinSdkManager.setPreloadEnabled(request.getIntParameter("use_preload", 0) == 1)

        val sdkSetting = sdk.settings

        val packageOverride = request.getStringParameter("override_package")
        // The override applies only when it is non-empty and differs from the real package name.
        // For example, an override equal to the app's own package is ignored.
        if (!packageOverride.isNullOrEmpty() && context.applicationContext.packageName != packageOverride) {
            if (CAS.settings.debugMode) {
                val message = "Override AL App package name to $packageOverride"
                CASUtils.log(this, Log.DEBUG, ": $message " + Log.getStackTraceString(null))
            }
            // The override goes either into an SDK extra parameter or into
            // AppLovinPackageNameOverride, never both.
            if (request.useExtraParameters()) {
                sdkSetting.setExtraParameter("package_name_override", packageOverride)
            } else {
                AppLovinPackageNameOverride.setPackageName(packageOverride)
            }
        }

        // Non-verbose mode does more than leave verbose logging off: it also sets two extra
        // parameters.
        if (request.isVerboseLogging()) {
            sdkSetting.setVerboseLogging(true)
        } else {
            sdkSetting.setExtraParameter("disable_all_logs", "true")
            sdkSetting.setExtraParameter("run_in_release_mode", "true")
        }

        CAS.targetingOptions.userId?.let {
            sdkSetting.setUserIdentifier(it)
        }

        // These settings are fixed on every init: the terms flow and creative debugger are turned
        // off, and mute is taken from the global setting rather than from the request.
        sdkSetting.termsAndPrivacyPolicyFlowSettings.setEnabled(false)
        sdkSetting.isMuted = CAS.settings.mutedAdSounds
        sdkSetting.isCreativeDebuggerEnabled = false

        val initializationConfig =
            AppLovinSdkInitializationConfiguration.builder(request.getAppId())

        // Without configured placements the SDK starts without MAX mediation
        if (usePreloadMode) {
            initializationConfig.setMediationProvider("")
                .setPluginVersion("13.5.1.1")
        } else {
            // With configured placements, state is reported here before initialization and again
            // in onSdkInitialized. Preload mode reports only after init.
            AppLovinStateTracker.reportState()
            initializationConfig.setMediationProvider("max")
                .setAdUnitIds(placementIds.toList())
        }

        // Completion is delivered to onSdkInitialized, since this adapter is passed as the
        // listener.
        sdk.initialize(initializationConfig.build(), this)
    }

    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
        // Fetches the instance by context instead of from AppLovinSdkManager.
        val sdk = AppLovinSdk.getInstance(initRequest.context)

        AppLovinStateTracker.reportState()

        // The mediation debugger opens only when the OpenTestSuit metadata equals max, and success
        // is reported either way.
        if (getMetaData("OpenTestSuit") == "max") sdk.showMediationDebugger()
        initRequest.onSuccess()
    }

    @Throws(JSONException::class)
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        val source = request.getSourceName()

        // Branch order matters. A Core source with format 3 goes to the base class before the
        // generic Core branch, and other Core formats need a valid placement ID. Non-Core sources
        // use the demand loader for formats 0 and 1 or for fixed sizes of at least 320 by 50. For
        // example, a fixed 300 by 250 fails the width check and falls back to the base class.
        return if (source.contains("Core") &&
            request.getFormat() == 3
        ) {
            super.loadAd(request)
        } else if (source.contains("Core")) {
            if (validatePlacementId(request) != null)
                AppLovinBannerAdLoader()
            else null
        } else if (request.getFormat() == 0
            || request.getFormat() == 1
        ) {
            AppLovinDemandBannerLoader()
        } else if (request.getAdSize().isFixedSize
            && request.getAdSize().width >= 320
            && request.getAdSize().height >= 50
        ) {
            AppLovinDemandBannerLoader()
        } else {
            super.loadAd(request)
        }
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        return if (request.getSourceName().contains("Core")) {
            if (validatePlacementId(request) != null)
                AppLovinFullscreenAdLoader(MaxAdFormat.APP_OPEN)
            else null
        } else {
            AppLovinDemandFullscreenLoader()
        }
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        return if (request.getSourceName().contains("Core")) {
            if (validatePlacementId(request) != null)
                AppLovinFullscreenAdLoader(MaxAdFormat.INTERSTITIAL)
            else null
        } else {
            AppLovinDemandFullscreenLoader()
        }
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return if (request.getSourceName().contains("Core")) {
            if (validatePlacementId(request) != null)
                AppLovinRewardedAdLoader()
            else null
        } else {
            AppLovinDemandRewardedLoader()
        }
    }

    @Throws(JSONException::class)
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        return if (request.getSourceName().contains("Core")) {
            // An invalid ID has already been reported by validatePlacementId, so null is returned
            // without a second error.
            val placementId = validatePlacementId(request) ?: return null
            val loader = nativeAdLoader
            // Only the first loader is cached. When a later request uses a different ID, a new
            // loader is built but the cache keeps the old one.
            if (loader == null) {
                nativeAdLoader = AppLovinNativeAdLoader(request)
                nativeAdLoader
            } else {
                if (loader.getPlacementId() == placementId) return loader
                AppLovinNativeAdLoader(request)
            }
        } else {
            super.loadAd(request)
        }
    }

    private fun validatePlacementId(request: MediationAdUnitRequest): String? {
        // Both checks report an error on the request and return null, so callers only test for
        // null. The length check runs first, so a configured ID of the wrong length still gets the
        // length message.
        if (request.getPlacementId().length != 16) {
            request.reportError(AdError(10, "Placement ID '${request.getPlacementId()}' must be 16 chars long"))
            return null
        }
        if (!placementIds.contains(request.getPlacementId())) {
            request.reportError(AdError(10, "Placement ID '${request.getPlacementId()}' is not configured"))
            return null
        }
        return request.getPlacementId()
    }
}
