// Stand-in for the AppLovin SDK: dp to pixel conversion by the display density.
package com.applovin.sdk

import android.content.Context

object AppLovinSdkUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
        Math.round(dp * context.resources.displayMetrics.density)
}
