// Stand-in for the Facebook Audience Network SDK: test settings, kept but not acted on.
package com.facebook.ads

object AdSettings {
    private var testMode = false
    private var debugBuild = false
    private val testDevices = mutableSetOf<String>()

    @JvmStatic
    fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    @JvmStatic
    fun setDebugBuild(debugBuild: Boolean) {
        this.debugBuild = debugBuild
    }

    @JvmStatic
    fun addTestDevice(deviceIdHash: String) {
        synchronized(testDevices) { testDevices.add(deviceIdHash) }
    }
}
