// Stand-in for the Facebook Audience Network SDK: test settings, not acted on.
package com.facebook.ads

object AdSettings {
    @JvmStatic
    fun setTestMode(testMode: Boolean) {}

    @JvmStatic
    fun setDebugBuild(debugBuild: Boolean) {}

    @JvmStatic
    fun addTestDevice(deviceIdHash: String) {}
}
