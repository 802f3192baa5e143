// Stand-in for AppLovin MAX: a loaded ad and a load error.
package com.applovin.mediation

class MaxAd(val adUnitId: String)

class MaxError
