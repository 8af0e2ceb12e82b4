/*
 * A FrameLayout whose public view slots are assigned by the caller and then filled with one ad
 * through bindAd. It reports the text and icon slots as clickable, and it marks itself selected
 * two seconds after each attach to a window.
 */
package com.cleversolutions.ads.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.NativeAdBinder

class CASNativeView : FrameLayout {
    var mainView: ViewGroup? = null
    var headlineView: TextView? = null
    var iconView: ImageView? = null
    var callToActionView: TextView? = null
    var bodyView: TextView? = null
    var mediaView: View? = null
    var advertiserView: TextView? = null
    var storeView: TextView? = null
    var priceView: TextView? = null
    var starRatingView: View? = null
    var reviewCountView: TextView? = null
    var adChoicesView: View? = null
    var adLabelView: TextView? = null

    fun bindAd(ad: NativeAdContent, size: AdSize) {
        NativeAdBinder.bind(this, ad, size)
    }

    fun getClickableViews(): ArrayList<View> {
        // Keeps the fixed order headline, advertiser, body, icon, call to action and drops
        // unassigned slots. If no slot is assigned, the list is empty.
        return ArrayList(listOf(headlineView, advertiserView, bodyView, iconView, callToActionView).filterNotNull())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val view = this
        // Runs on every attach; the selected state is set 2000 ms later through CASHandler.
        CASHandler.postDelayed(2000L) {
            view.isSelected = true
        }
    }

    constructor(context: Context) : super(context)
}
