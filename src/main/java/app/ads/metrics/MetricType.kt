/*
 * Event kinds passed to reportMetric, such as Click and Impression.
 */
package app.ads.metrics

enum class MetricType {
    Impression,
    Click,
    Est_Earning,
    Sdk_Requests,
    Pa_Requests,
    Viewability,
    Pa_Inventories,
    Loader_Error,
    Show_Error,
}
