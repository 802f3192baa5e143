// Stand-in for the Outbrain SDK: the layout a recommendation shows in (its viewability is not tracked).
package com.outbrain.OBSDK.Viewability

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class OBFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
