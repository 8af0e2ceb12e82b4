package com.velvovik.mediation.core

/**
 * Mediation parameters that can be read and updated during use.
 */
interface MediationParameters {
    /**
     * Keys of all parameters currently stored.
     */
    val keys: Set<Any>
    fun getSourceName(): String
    fun getParameter(key: String): Any?
    fun setParameter(key: String, value: Any?)
    /**
     * Returns null when the parameter is absent.
     */
    fun getStringParameter(key: String): String?
    fun getIntParameter(key: String, fallback: Int): Int
}
