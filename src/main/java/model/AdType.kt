package model

/**
 * The partner networks. InitFetcher reads the app keys of Outbrain (5), Unity (6), Pangle (9) and
 * Appodeal (10) by ordinal, so the order matters.
 */
enum class AdType {
    Weldero,
    ORTB,
    AppLovin,
    AudienceNetwork,
    Admob,
    Outbrain,
    Unity,
    AdManager,
    AppLovinMax,
    Pangle,
    Appodeal,
}
