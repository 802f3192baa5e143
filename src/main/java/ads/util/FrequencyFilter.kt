package ads.util

import ads.FrequencyRecord
import ads.fetch.FrequencyEntry

/**
 * Keeps a stored (config id, record) pair while the new frequency list still holds that config id
 * with the same limit and window.
 */
class FrequencyFilter(private val entries: List<FrequencyEntry>) : (Pair<String, FrequencyRecord>) -> Boolean {
    /**
     * A stored record survives only if its config id, limit and window all match. Changing either
     * cap drops it, and the count starts anew. An empty list drops every record.
     */
    override fun invoke(stored: Pair<String, FrequencyRecord>): Boolean = entries.any {
        it.adUnitId == stored.first &&
            it.maxImpressionPerUser == stored.second.limit &&
            it.maxImpressionTime == stored.second.interval
    }
}
