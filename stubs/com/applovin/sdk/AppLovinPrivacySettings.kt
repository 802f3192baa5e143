// Stand-in for the AppLovin SDK: privacy flags, kept but not acted on.
package com.applovin.sdk

import android.content.Context

object AppLovinPrivacySettings {
    private var doNotSell = false
    private var hasUserConsent = false

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean, context: Context) {
        this.doNotSell = doNotSell
    }

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        this.hasUserConsent = hasUserConsent
    }
}
