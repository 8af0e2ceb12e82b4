/*
 * Shared helpers for the AppLovin adapter and agents. They provide a keyed lookup into an internal
 * SDK property table read by reflection, the ad unit id list that selects the "max" initialization
 * path, and the mapping from AppLovin load error codes to mediation load failures. Missing
 * reflective data surfaces as NullPointerException, which initMain catches around
 * setAutoInitMediationDebugger.
 */
package com.velvovik.adapters.applovin

import com.applovin.impl.uj
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent

private fun setSdkProperty(sdk: AppLovinSdk, property: uj, value: Any?) {
    // No-op
}

private fun getPropertiesMap(): Map<String, Any?> {
    // Reads the static field by reflection with null as the instance, then restores its
    // accessibility. A value that is not a Map becomes null and leads to the mismatch exception.
    return uj::class.java.getDeclaredField("d").let { field ->
        field.isAccessible = true
        val value = field.get(null)
        field.isAccessible = false
        value as? Map<String, Any?>
    } ?: throw NullPointerException("Internal AppLovin properties field name mismatch")
}

private fun getProperty(key: String, propertiesMap: Map<String, Any?>): uj {
    // Throws when the key is missing or its value is not of the expected type.
    return (propertiesMap[key] as? uj) ?:
    throw NullPointerException("Internal AppLovin property with key [$key] not found.")
}

private val adUnitIds = ArrayList<String>()

fun getAdUnitIds(): List<String> = adUnitIds

// Maps AppLovin load error codes to mediation load errors
fun MediationAgent.handleLoadError(errorCode: Int) {
    // -1009 and -1001 map to code 2, -900 and -7 map to 6, and 204 maps to 3. All other codes
    // become text messages with code 0; for example, 503 gives "UNSPECIFIED_ERROR 503".
    when (errorCode) {
        -1009, -1001 ->
            onAdFailedToLoad(2)
        -900, -7 ->
            onAdFailedToLoad(6)
        -800 ->
            onAdFailedToLoad("Invalid response or wrong OS", 0)
        -22 ->
            onAdFailedToLoad("Not initialized", 0)
        204 ->
            onAdFailedToLoad(3)
        -202, -201, -200 ->
            onAdFailedToLoad("Device memory may be out of space", 0)
        else ->
            onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode", 0)
    }
}

fun AppLovinSdk.setAutoInitMediationDebugger() =
    getProperty("auto_init_mediation_debugger", getPropertiesMap())
        .run { setSdkProperty(this@setAutoInitMediationDebugger, this, false) }
