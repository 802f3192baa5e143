/*
 * Metrics value holders: a request's descriptive fields, partner ones defaulting to empty, and an
 * earning with currency.
 */
package app.ads.metrics

data class AdRequestInfo(
    val appId: String,
    val partner: String = "",
    val adUnitId: String,
    val partnerId: String = "",
    val country: String,
    val adFormat: String = "",
    val appVersion: String,
    val device: String,
    val configId: String = "",
)

data class EarningInfo(val earningValue: Double, val earningCurrency: String)
