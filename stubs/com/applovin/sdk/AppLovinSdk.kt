// Stand-in for the AppLovin SDK: one process-wide instance whose init always succeeds (it takes no key).
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor() {
    @Volatile
    var isInitialized = false
        private set

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    /**
     * The provider is ignored here; the real SDK records it for mediation.
     */
    fun setMediationProvider(provider: String) {}

    fun initializeSdk(listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post {
            isInitialized = true
            listener.onSdkInitialized(AppLovinSdkConfiguration())
        }
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

class AppLovinSdkConfiguration internal constructor()
