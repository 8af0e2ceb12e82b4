/*
 * Registers CAS as a LevelPlay custom network. It reports a fixed adapter version and the CAS SDK
 * version, and it reports initialization as successful at once, without any CAS setup in init.
 */
package com.ironsource.adapters.custom.cas

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.unity3d.mediation.LevelPlay

class CASCustomAdapter : BaseAdapter() {

    override fun getAdapterVersion(): String {
        return "9.2.0.0"
    }

    override fun getNetworkSDKVersion(): String {
        return CAS.getSDKVersion()
    }

    override fun init(data: AdData, context: Context, listener: NetworkInitializationListener?) {
        // Success is reported right away; with a null listener, nothing is reported.
        listener?.onInitSuccess()
    }

    override fun isUsingActivityBeforeImpression(format: LevelPlay.AdFormat): Boolean {
        return false
    }
}
