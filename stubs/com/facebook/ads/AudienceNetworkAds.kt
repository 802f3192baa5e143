// Stand-in for the Facebook Audience Network SDK: init always succeeds (it takes no key).
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object AudienceNetworkAds {
    @Volatile
    private var initialized = false

    fun interface InitListener {
        fun onInitialized(result: InitResult)
    }

    /**
     * Only the success flag is kept, while the real InitResult also carries a message.
     */
    class InitResult(val isSuccess: Boolean)

    class InitSettingsBuilder internal constructor() {
        private var listener: InitListener? = null

        fun withInitListener(listener: InitListener): InitSettingsBuilder {
            this.listener = listener
            return this
        }

        fun initialize() {
            val listener = listener
            Handler(Looper.getMainLooper()).post {
                initialized = true
                listener?.onInitialized(InitResult(true))
            }
        }
    }

    @JvmStatic
    fun isInitialized(context: Context): Boolean = initialized

    @JvmStatic
    fun buildInitSettings(context: Context): InitSettingsBuilder = InitSettingsBuilder()
}
