package ads

import org.json.JSONObject

/** Impressions counted for one partner id within a window of interval ms, capped at limit. */
data class FrequencyRecord(
    val interval: Long,
    val limit: Long,
    val timestamp: Long,
    val count: Long,
) {
    /**
     * Writes the same four keys that fromJson reads. FrequencyStore puts a "key" field next to
     * them, which fromJson ignores.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("interval", interval)
        .put("limit", limit)
        .put("timestamp", timestamp)
        .put("count", count)

    companion object {
        // getLong throws JSONException when any of the four keys is absent.
        fun fromJson(json: JSONObject) = FrequencyRecord(
            interval = json.getLong("interval"),
            limit = json.getLong("limit"),
            timestamp = json.getLong("timestamp"),
            count = json.getLong("count"),
        )
    }
}
