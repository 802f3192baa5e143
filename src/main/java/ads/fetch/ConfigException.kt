package ads.fetch

/** A config response that carries no config; frequencyChanged when the stored caps changed. */
class ConfigException(val frequencyChanged: Boolean) : Exception("no config, frequency changed: $frequencyChanged")

/** One entry of a config response's frequency list; adUnitId holds the config id. */
data class FrequencyEntry(
    val adUnitId: String,
    val maxImpressionPerUser: Long,
    val maxImpressionTime: Long,
)
