/*
 * Decides whether an ad unit may be shown under a per-window count limit, and keeps those limits
 * across launches as one JSON string in PrefsStore.prefs. canShow reads or creates the unit's
 * entry in cappedStates, and saves on WeldeRoAd.ioScope after a reset. load must run first, or
 * stored limits are not applied.
 */
package ads.util

import io.weldero.mobile.ads.pub.WeldeRoAd
import kotlinx.coroutines.launch
import org.json.JSONObject
import util.PrefsStore

object FrequencyCap {

    val cappedStates: HashMap<String, CapEntry> by lazy {
        HashMap()
    }

    @JvmStatic
    fun canShow(adUnitId: String, now: Long): Boolean {

        // An unknown unit gets an all-zero entry, which skips the check below and always returns
        // true.
        val entry = cappedStates.getOrPut(
            adUnitId,
            defaultValue = {
                CapEntry(
                    maxCount = 0L,
                    shownCount = 0L,
                    windowMs = 0L,
                    lastShownAt = 0L
                )
            }
        )

        val capCount = entry.maxCount
        val window = entry.windowMs

        if (capCount > 0 && window > 0L) {
            // Window elapsed or nothing shown yet: start counting again
            if (now - entry.lastShownAt >= window || entry.lastShownAt <= 0L) {
                entry.lastShownAt = 0L
                entry.shownCount = 0L

                WeldeRoAd.ioScope.launch {
                    save()
                }
            }
            // With maxCount 3, windowMs 60000, lastShownAt 100000 and shownCount 3, a now of
            // 130000 gives false. A now of 170000 resets the entry first, so lastShownAt is 0 and
            // it returns true.
            if (entry.shownCount >= entry.maxCount || now - entry.lastShownAt > entry.windowMs) {
                if (entry.lastShownAt > 0L) {
                    return false
                }
            }
        }
        return true
    }

    fun save() {
        val json = JSONObject()
        cappedStates.forEach { (id, entry) ->
            json.put(id, JSONObject()
                .put("maxCount", entry.maxCount)
                .put("shownCount", entry.shownCount)
                .put("windowMs", entry.windowMs)
                .put("lastShownAt", entry.lastShownAt))
        }
        PrefsStore.prefs?.edit()?.putString(KEY, json.toString())?.apply()
    }

    fun load() {
        // Returns without change when prefs is null or nothing is stored, and entries with ids
        // absent from the stored JSON are kept.
        val json = JSONObject(PrefsStore.prefs?.getString(KEY, null) ?: return)
        json.keys().forEach { id ->
            val entry = json.getJSONObject(id)
            cappedStates[id] = CapEntry(
                maxCount = entry.getLong("maxCount"),
                shownCount = entry.getLong("shownCount"),
                windowMs = entry.getLong("windowMs"),
                lastShownAt = entry.getLong("lastShownAt"),
            )
        }
    }

    private const val KEY = "frequency_cap"
}
