// Stand-in for the Outbrain SDK: registration and test settings (recommendations come later).
package com.outbrain.OBSDK

import android.content.Context

object Outbrain {
    private var appKey: String? = null
    private var testMode = false
    private var testLocation: String? = null

    @JvmStatic
    fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    @JvmStatic
    fun testLocation(location: String) {
        testLocation = location
    }

    @JvmStatic
    fun register(context: Context, appKey: String) {
        this.appKey = appKey
    }
}
