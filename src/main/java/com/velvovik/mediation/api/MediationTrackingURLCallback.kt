/*
 * Single-method callback that receives a tracking URL as a string.
 */
package com.velvovik.mediation.api

interface MediationTrackingURLCallback {
    fun onTrackingUrl(url: String)
}
