package util

import ads.FrequencyRecord

/**
 * Example: a record with timestamp 1000 and interval 500 matches from time 1500 on.
 */
object FrequencyFilter {
    // True for a stored (config id, record) pair whose window has passed.
    val predicate: (Pair<String, FrequencyRecord>) -> Boolean = {
        System.currentTimeMillis() >= it.second.timestamp + it.second.interval
    }
}
