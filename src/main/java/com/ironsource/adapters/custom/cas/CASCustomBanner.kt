/*
 * Links a LevelPlay banner slot to a CAS ad through IronSourceBridge. loadAd passes the ad data,
 * this object as WrapperOwner and the listener to the bridge. setWrapper stores the AdWrapper that
 * destroyAd later destroys.
 */
package com.ironsource.adapters.custom.cas

import android.app.Activity
import com.velvovik.adapters.ironsource.core.AdWrapper
import com.velvovik.adapters.ironsource.core.IronSourceBridge
import com.velvovik.adapters.ironsource.core.WrapperOwner
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.model.NetworkSettings

class CASCustomBanner(settings: NetworkSettings) : BaseBanner<CASCustomAdapter>(settings), WrapperOwner {

    private var wrapper: AdWrapper? = null

    override fun destroyAd(data: AdData) {
        getWrapper()?.destroy()
        // Clearing the field after destroy makes a second destroyAd call do nothing.
        setWrapper(null)
    }

    fun getWrapper(): AdWrapper? = wrapper

    override fun setWrapper(wrapper: AdWrapper?) {
        this.wrapper = wrapper
    }

    override fun loadAd(
        data: AdData,
        activity: Activity,
        size: ISBannerSize,
        listener: BannerAdListener
    ) {
        // The activity and banner size are not forwarded; only the data, this owner and the
        // listener reach the bridge.
        IronSourceBridge.loadAd(data, this, listener)
    }
}
