package ads.util

import ads.FrequencyRecord
import org.json.JSONArray
import org.json.JSONObject
import util.PrefsStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Per ad unit, the configs whose cap was reached, with the record that reached it; their ids are
 * sent as rejected until the record's window has passed.
 */
object FrequencyStore {
    private const val KEY = "frequency_store"

    /**
     * Unit name to a list of (config id, record) pairs. The inner lists are copy-on-write, so
     * save() can iterate them during adds.
     */
    val frequencies = ConcurrentHashMap<String, MutableList<Pair<String, FrequencyRecord>>>()

    fun add(unitName: String, key: String, record: FrequencyRecord) {
        val list = frequencies.getOrPut(unitName) { CopyOnWriteArrayList() }
        // One pair per config id: adding again replaces the old pair and moves it to the end.
        list.removeAll { it.first == key }
        list.add(key to record)
    }

    fun save() {
        val json = JSONObject()
        frequencies.forEach { (unit, list) ->
            json.put(unit, JSONArray(list.map { (key, record) -> record.toJson().put("key", key) }))
        }
        // Written asynchronously by apply(). Nothing is saved while prefs is null.
        PrefsStore.prefs?.edit()?.putString(KEY, json.toString())?.apply()
    }

    fun load() {
        // Returns with memory unchanged when nothing is stored or prefs is null. Malformed stored
        // JSON throws.
        val json = JSONObject(PrefsStore.prefs?.getString(KEY, null) ?: return)
        json.keys().forEach { unit ->
            val array = json.getJSONArray(unit)
            // Replaces the list of each stored unit; units absent from storage keep what memory
            // holds.
            frequencies[unit] = CopyOnWriteArrayList((0 until array.length()).map {
                val obj = array.getJSONObject(it)
                obj.getString("key") to FrequencyRecord.fromJson(obj)
            })
        }
    }
}
