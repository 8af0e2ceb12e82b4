package com.velvovik.mediation

/**
 * Used to get extra targeting properties.
 */
interface MediationTargeting {
    /**
     * The publisher-provided keyword string.
     */
    val keywords: String
    /**
     * The publisher-provided content url label
     */
    val contentUrl: String
    /**
     * Getter gender value to be used in impression targeting
     */
    fun getGenderValue(): Int
    /**
     * Getter application name to be used in impression targeting
     * @return the publisher appName
     */
    val appName: String
}
