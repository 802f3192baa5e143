package util

import android.content.SharedPreferences

/**
 * Null before initSdk; until then, frequency reads and writes through it do nothing.
 */
object PrefsStore {
    // Opened by initSdk; the frequency stores are kept here.
    var prefs: SharedPreferences? = null
}
