// Stand-in for the AppLovin SDK: privacy flags, not acted on.
package com.applovin.sdk

import android.content.Context

object AppLovinPrivacySettings {
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean, context: Context) {}

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {}
}
