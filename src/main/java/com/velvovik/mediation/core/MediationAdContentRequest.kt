package com.velvovik.mediation.core

/**
 * Request whose content must be prepared through prepareContent.
 */
interface MediationAdContentRequest : MediationAdUnitRequest {

    /**
     * Prepares the ad content.
     */
    fun prepareContent()
}
