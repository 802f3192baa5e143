/*
 * AdConfig2 takes one of these as a config's partnerType.
 */
package model

/** The partner networks. */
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
