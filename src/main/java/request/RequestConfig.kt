package request

/** One config request: the ad unit it is for and the config ids rejected so far. */
interface RequestConfig {
    val id: String
    /**
     * The list is mutable, so ids added through it stay with this request.
     */
    fun rejects(): MutableList<String>
}
