/*
 * The ad formats that a config names for an ad unit.
 */
package model

enum class AdFormat {
    Native,
    Custom,
    Banner,
    Splash,
    AppOpen,
    Rewarded,
    Interstitial,
    Video,
}
