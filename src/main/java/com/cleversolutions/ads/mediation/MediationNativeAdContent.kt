/*
 * Holds one native ad's content in plain mutable fields. A mediation subclass fills them through
 * the open setters, and the overridden NativeAdContent getters return the same values unchanged.
 * No setter checks or converts its argument, and the last call wins. Every field except hasVideo,
 * aspectRatio and adLabel starts null, so readers must handle missing text, images and rating.
 */
package com.cleversolutions.ads.mediation

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.ads.nativead.NativeAdContent

/**
 * The class is abstract, so a concrete subclass supplies the content. Every setter is open, so a
 * subclass can override one to adjust a value before storing it, or to skip storing it.
 */
abstract class MediationNativeAdContent : NativeAdContent() {
    private var headline: String? = null
    private var body: String? = null
    private var callToAction: String? = null
    private var icon: Drawable? = null
    private var iconUri: Uri? = null
    private var mainImage: Drawable? = null
    private var mainImageUri: Uri? = null
    /**
     * Stored exactly as given, with no rounding here. If the value is later assigned to
     * CASStarRatingView.rating, that setter rounds it up to the next half star.
     */
    private var starRating: Double? = null
    private var advertiser: String? = null
    private var price: String? = null
    private var store: String? = null
    /**
     * This is a strong reference, so the View and its Context stay reachable for as long as this
     * content object is.
     */
    private var mediaView: View? = null
    /**
     * Defaults to false and is set independently of mediaView; nothing here keeps the two
     * consistent.
     */
    private var hasVideo = false
    private var socialContext: String? = null
    /**
     * Defaults to 16:9, about 1.778, until setAspectRatio is called. The setter accepts any Float,
     * including zero or negative values.
     */
    private var aspectRatio = 16.0f / 9.0f
    /**
     * This is the only text field with a non-null default, so getAdLabel returns "Ad" until a
     * subclass sets another value or null.
     */
    private var adLabel: String? = "Ad"

    open fun setStore(store: String?) {
        this.store = store
    }

    open fun setStarRating(starRating: Double?) {
        this.starRating = starRating
    }

    open fun setPrice(price: String?) {
        this.price = price
    }

    override fun getMediaView(): View? {
        return mediaView
    }

    override fun getAdLabel(): String? {
        return adLabel
    }

    override fun getAdvertiser(): String? {
        return advertiser
    }

    override fun getBody(): String? {
        return body
    }

    override fun getCallToAction(): String? {
        return callToAction
    }

    override fun getHasVideo(): Boolean {
        return hasVideo
    }

    override fun getHeadline(): String? {
        return headline
    }

    override fun getIcon(): Drawable? {
        return icon
    }

    override fun getIconUri(): Uri? {
        return iconUri
    }

    override fun getAspectRatio(): Float {
        return aspectRatio
    }

    override fun getStore(): String? {
        return store
    }

    override fun getSocialContext(): String? {
        return socialContext
    }

    override fun getStarRating(): Double? {
        return starRating
    }

    override fun getPrice(): String? {
        return price
    }

    open fun setMediaView(mediaView: View?) {
        this.mediaView = mediaView
    }

    open fun setAdvertiser(advertiser: String?) {
        this.advertiser = advertiser
    }

    open fun setBody(body: String?) {
        this.body = body
    }

    open fun setCallToAction(callToAction: String?) {
        this.callToAction = callToAction
    }

    open fun setHasVideo(hasVideo: Boolean) {
        this.hasVideo = hasVideo
    }

    open fun setSocialContext(socialContext: String?) {
        this.socialContext = socialContext
    }

    open fun setHeadline(headline: String?) {
        this.headline = headline
    }

    open fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    open fun setIconUri(iconUri: Uri?) {
        this.iconUri = iconUri
    }

    open fun setAspectRatio(aspectRatio: Float) {
        this.aspectRatio = aspectRatio
    }

    open fun setMainImage(mainImage: Drawable?) {
        this.mainImage = mainImage
    }

    open fun setMainImageUri(mainImageUri: Uri?) {
        this.mainImageUri = mainImageUri
    }

    // Does nothing by default; subclasses may override it.
    open fun bindView(view: CASNativeView) {
    }
}
