package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdLoadCallback
import com.cleversolutions.ads.AdSize

/**
 * Ad unit request whose parameters can be reassigned.
 */
interface MediationMutableAdUnitRequest : MediationAdUnitRequest {

    /**
     * Replaces the callback that receives the load result of this request.
     */
    fun setLoadCallback(callback: MediationAdLoadCallback)

    fun setAdSize(value: AdSize)

    /** Set the max period of time to load the mediation Ad. */
    fun setTimeoutMillis(value: Int)

    /** Enables the auto refresh feature. */
    fun setAutoRefresh(value: Boolean)

    /**
     * Reassigns the source id identifying which mediation source handles this request.
     */
    fun setSourceId(sourceId: Int)
}
