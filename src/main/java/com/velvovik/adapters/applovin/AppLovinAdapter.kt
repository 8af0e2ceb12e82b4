/*
 * Base adapter that checks and starts the AppLovin SDK for a mediation network, then forwards
 * debug, mute and privacy changes to it. initMain picks a context, applies privacy flags, rejects
 * a conflicting manifest key, applies settings, stores the instance in sdk and starts
 * initialization with this class as listener. onSdkInitialized then reports completion through
 * onInitialized. Because sdk is lateinit, the debug and mute callbacks must only run after
 * initMain has assigned it.
 */
package com.velvovik.adapters.applovin

import android.content.Context
import android.content.pm.PackageManager
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationPrivacy
import kotlin.reflect.KClass

abstract class AppLovinAdapter(net: String) : MediationAdapter(net),
        AppLovinSdk.SdkInitializationListener {

    /**
     * Assigned in initMain only after the manifest key check passes. Reading it before then, or
     * after that early return, throws UninitializedPropertyAccessException.
     */
    lateinit var sdk: AppLovinSdk

    override val adapterVersion: String get() = "12.6.0.0"

    override val networkClass: KClass<*> get() = AppLovinFullscreenActivity::class

    /**
     * Returns a message when the app manifest has an applovin.sdk.key meta-data entry, else null.
     * Any exception, including a null metaData when the manifest declares no meta-data, is logged
     * as a warning and yields null.
     */
    override fun getIntegrationError(context: Context): String? {
        return try {
            val appContext = context.applicationContext
            val info = appContext.packageManager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
            if (info.metaData.containsKey("applovin.sdk.key")) {
                "The AppLovin SDK was integrated incorrectly.\nPlease remove <meta-data> with 'applovin.sdk.key' name from the AndroidManifest.xml."
            } else null
        } catch (e: Throwable) {
            warning(e.toString())
            null
        }
    }

    override val requiredVersion: String get() = "12.6.0"

    override val verifyError: String?
        get() = when (appID.length) {
            0 -> "AppId is empty"
            86 -> null
            else -> "AppId is invalid"
        }

    override val versionAndVerify: String get() = AppLovinSdk.VERSION

    override fun initMain() {
        // A non-empty ad unit id list switches initialization to the "max" provider and uses the
        // activity from contextService instead of the plain context.
        val forMAX = getAdUnitIds().isNotEmpty()
        val context: Context = if (forMAX) contextService.activity else contextService.context
        // Privacy flags are applied before the SDK instance is obtained or initialized.
        onUserPrivacyChanged(privacySettings)
        val sdk = AppLovinSdk.getInstance(context)
        val key = sdk.sdkKey
        // If the SDK already holds a non-empty key that differs from appID, initialization ends
        // with an error and sdk stays unassigned.
        if (!key.isNullOrEmpty() && key != appID) {
            onInitialized("Invalid App Id in manifest")
            return
        }
        val appSettings = sdk.settings
        if (settings.debugMode) {
            appSettings.setVerboseLogging(true)
        }
        if (userID.isNotEmpty()) {
            appSettings.setUserIdentifier(userID)
        }
        // The SDK's own terms flow and creative debugger are turned off. Consent comes from the
        // mediation privacy settings applied above.
        appSettings.termsAndPrivacyPolicyFlowSettings.setEnabled(false)
        appSettings.setMuted(settings.mutedAdSounds)
        appSettings.setCreativeDebuggerEnabled(false)
        if (forMAX) {
            // Failures in the reflective debugger lookup are logged and do not stop
            // initialization.
            try {
                sdk.setAutoInitMediationDebugger()
            } catch (e: Throwable) {
                warning(e.toString())
            }
        }
        this.sdk = sdk
        val builder = AppLovinSdkInitializationConfiguration.builder(appID, context)
        if (forMAX) {
            builder.setMediationProvider("max")
                    .setAdUnitIds(getAdUnitIds())
        } else {
            builder.setMediationProvider("cas")
                    .setPluginVersion("12.6.0.0")
        }
        // Completion arrives later in onSdkInitialized, because this adapter is passed as the
        // listener.
        sdk.initialize(builder.build(), this)
    }

    override fun onDebugModeChanged(value: Boolean) {
        sdk.settings.setVerboseLogging(value)
    }

    override fun onMuteAdSoundsChanged(value: Boolean) {
        sdk.settings.setMuted(value)
    }

    /**
     * The configuration is ignored, and every callback is reported as a successful initialization.
     */
    override fun onSdkInitialized(config: AppLovinSdkConfiguration?) {
        onInitialized()
    }

    /**
     * Reads the privacySettings field, not the privacy argument. Each flag is set only when the
     * settings return a non-null value for "AppLovin"; otherwise the SDK keeps its current value.
     */
    override fun onUserPrivacyChanged(privacy: MediationPrivacy) {
        val context = contextService.context
        privacySettings.hasConsentGDPR("AppLovin")?.let {
            AppLovinPrivacySettings.setHasUserConsent(it, context)
        }
        privacySettings.isOutSaleCCPA("AppLovin")?.let {
            AppLovinPrivacySettings.setDoNotSell(it, context)
        }
        privacySettings.isAppliesCOPPA("AppLovin")?.let {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(it, context)
        }
    }
}
