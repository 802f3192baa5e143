// Stand-in for the Appodeal SDK: the banner view, a coloured box saying "Banner".
package com.appodeal.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class BannerView(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5))
        addView(TextView(context).apply {
            text = "Banner"
            setTextColor(Color.WHITE)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener { Appodeal.bannerClicked() }
    }
}
