/*
 * Reads each partner's records from SharedPreferences once, into a cached concurrent map. It
 * writes that map back as one JSON object keyed by config id, so callers change the map from load
 * and then call save.
 */
package util

import ads.FrequencyRecord
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** The per partner impression records, one map per partner name, kept in PrefsStore. */
object FrequencyStorage {
    internal val maps = ConcurrentHashMap<String, MutableMap<String, FrequencyRecord>>()

    fun load(partner: String): MutableMap<String, FrequencyRecord> = maps.getOrPut(partner) {
        val map = ConcurrentHashMap<String, FrequencyRecord>()
        // If prefs is not open yet, the map starts empty and is still cached, so saved data is not
        // read later for that partner.
        PrefsStore.prefs?.getString(key(partner), null)?.let { saved ->
            val json = JSONObject(saved)
            json.keys().forEach { map[it] = FrequencyRecord.fromJson(json.getJSONObject(it)) }
        }
        map
    }

    fun save(partner: String) {
        val json = JSONObject()
        maps[partner]?.forEach { (id, record) -> json.put(id, record.toJson()) }
        // Does nothing while prefs is null; apply writes in the background.
        PrefsStore.prefs?.edit()?.putString(key(partner), json.toString())?.apply()
    }

    private fun key(partner: String) = "frequency_$partner"
}
