/*
 * Gates Android logging behind mutable flags under one tag: enabled turns on every method, while
 * isDebug and isVerbose turn on only debug and info.
 */
package ads.util

import android.util.Log

object Logger {
    private const val TAG = "WeldeRo"

    var enabled = false
    var testMode = false
    var testAdsFlag = false
    var silent = false
    var isDebug = false
    var isVerbose = false

    fun log(s: String) {
        if (enabled) Log.d(TAG, s)
    }

    fun logAdmob(s: String) {
        if (enabled) Log.d("$TAG-request", s)
    }

    fun debug(s: String) {
        if (enabled || isDebug) Log.d(TAG, s)
    }

    fun info(s: String) {
        if (enabled || isVerbose) Log.i(TAG, s)
    }
}
