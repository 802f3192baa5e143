// Stand-in for the Appodeal SDK: a loaded native ad's texts.
package com.appodeal.ads

class NativeAd(val title: String, val description: String, val callToAction: String)
