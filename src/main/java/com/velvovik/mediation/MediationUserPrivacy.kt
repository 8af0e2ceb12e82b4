package com.velvovik.mediation

/**
 * Used to get the user consent status.
 */
interface MediationUserPrivacy {
    /** Age restriction mode flag. */
    fun isAgeRestricted(): Boolean
    /** California Consumer Privacy Act (CCPA) opt-out is enabled flag. */
    fun isCcpaOptOut(): Boolean
    /** COPPA consent status. True: yes, False: no. null: Unknown */
    fun getCoppaConsent(): Boolean?
    /**
     * General Data Protection Regulation Consent status.
     *
     * @return consent status. True: yes, False: no, null: unknown
     */
    fun getGdprConsent(): Boolean?
    /**
     * Get the 3rd party user consent status for specified source id.
     */
    fun getConsentForSource(sourceId: Int): Boolean?
    /**
     * Getter an US Privacy String
     * @return privacy string or null if privacy string was not set
     */
    fun getUsPrivacyString(): String?
    /**
     * Getter the serialized User consent data.
     * @return user consent string or null if consent was not set
     */
    fun getConsentString(): String?
}
