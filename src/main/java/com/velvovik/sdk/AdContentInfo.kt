package com.velvovik.sdk

/**
 * Representation information about advertising content.
 */
interface AdContentInfo
