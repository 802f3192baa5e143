package listener

import request.RequestConfig

/** The config request for one ad unit, carrying the waterfall's reject list along. */
class ConfigResultHandler(adUnitId: String, waterfallRejectList: List<String>) : RequestConfig {
    override val id = adUnitId
    /**
     * A mutable list is used as it is, so ids added here also appear in the caller's list.
     */
    private val rejectList = waterfallRejectList as? MutableList<String> ?: waterfallRejectList.toMutableList()

    override fun rejects() = rejectList
}
