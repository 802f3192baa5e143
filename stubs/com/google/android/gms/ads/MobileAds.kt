// Stand-in for the Google Mobile Ads SDK: init always succeeds and reports the stand-in's own adapter.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post {
            val status = AdapterStatus(true, "Stand-in adapter ready")
            listener.onInitializationComplete(InitializationStatus(mapOf(MobileAds::class.java.name to status)))
        }
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

class AdapterStatus(val isReady: Boolean, val description: String)
