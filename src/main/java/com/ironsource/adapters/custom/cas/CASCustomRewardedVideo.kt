/*
 * Links a LevelPlay rewarded video to a CAS ad through IronSourceBridge. The bridge gets this
 * object as WrapperOwner, and setWrapper keeps the AdWrapper in a single field. isAdAvailable and
 * showAd both read that field, and destroyAd destroys and clears it. The order is therefore load,
 * then show, then destroy, and a show with nothing stored fails through the listener.
 */
package com.ironsource.adapters.custom.cas

import android.app.Activity
import android.content.Context
import com.velvovik.adapters.ironsource.core.AdWrapper
import com.velvovik.adapters.ironsource.core.IronSourceBridge
import com.velvovik.adapters.ironsource.core.WrapperOwner
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.model.NetworkSettings

class CASCustomRewardedVideo(settings: NetworkSettings) : BaseRewardedVideo<CASCustomAdapter>(settings), WrapperOwner {

    private var wrapper: AdWrapper? = null

    override fun destroyAd(data: AdData) {
        getWrapper()?.destroy()
        setWrapper(null)
    }

    fun getWrapper(): AdWrapper? = wrapper

    override fun setWrapper(wrapper: AdWrapper?) {
        this.wrapper = wrapper
    }

    /**
     * True whenever a wrapper is stored, with no other check on it.
     */
    override fun isAdAvailable(data: AdData): Boolean = getWrapper() != null

    override fun loadAd(data: AdData, context: Context, listener: RewardedVideoAdListener) {
        IronSourceBridge.loadAd(data, this, listener)
    }

    override fun showAd(data: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        val preparedAd = getWrapper()
        if (preparedAd != null) {
            preparedAd.show(activity, listener)
        } else {
            // A missing wrapper reports show failure code 1 with the CAS not-ready message rather
            // than throwing.
            listener.onAdShowFailed(1, AdError.NOT_READY.message)
        }
    }
}
