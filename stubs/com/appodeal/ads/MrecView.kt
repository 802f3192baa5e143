// Stand-in for the Appodeal SDK: the MREC view, a coloured box saying "MREC".
package com.appodeal.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class MrecView(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.rgb(0x00, 0x96, 0x88))
        addView(TextView(context).apply {
            text = "MREC"
            setTextColor(Color.WHITE)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener { Appodeal.mrecClicked() }
    }
}
