package com.velvovik.mediation.core

/**
 * Base class for ads with only one ad loaded.
 */
abstract class MediationSingleAdBase : MediationAdBase(), MediationSingleAd, MediationAdLoader {

    // Loading is allowed only while no ad is loaded
    override fun canLoadAd(): Boolean {
        // Holds at most one ad, so a new load waits until the current ad is no longer loaded.
        return !isAdLoaded()
    }
}
