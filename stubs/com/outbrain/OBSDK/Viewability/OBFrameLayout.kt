// Stand-in for the Outbrain SDK: the layout that tracks the viewability of the recommendation it shows.
package com.outbrain.OBSDK.Viewability

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.outbrain.OBSDK.Entities.OBRecommendation

class OBFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var listing: OBRecommendation? = null
}
