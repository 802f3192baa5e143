/*
 * Extends AdRequest with a size type, an optional binder for the app's own layout, a
 * call-to-action color and a background resource. toBuilder copies all four, so clone keeps them.
 * NativeAdViewBinder names the layout and the view ids that get filled with the ad's content.
 */
package io.weldero.mobile.ads.base

import android.content.Context
import android.view.View

class NativeAdRequest(builder: Builder) : AdRequest(builder) {
    val sizeType: Type = builder.sizeType
    val nativeAdViewBinder: NativeAdViewBinder? = builder.nativeAdViewBinder

    // -1 when not set.
    val colorCTA: Int = builder.colorCTA
    /**
     * Also -1 when not set.
     */
    val backgroundResource: Int = builder.backgroundResource

    /**
     * copyTo returns this class's Builder, so the native fields can be set on it before it is
     * returned as the base type.
     */
    override fun toBuilder(): AdRequest.Builder = copyTo(Builder(context)).apply {
        sizeType = this@NativeAdRequest.sizeType
        nativeAdViewBinder = this@NativeAdRequest.nativeAdViewBinder
        colorCTA = this@NativeAdRequest.colorCTA
        backgroundResource = this@NativeAdRequest.backgroundResource
    }

    enum class Type {
        Small,
        Medium,
        Big,
        Custom,
    }

    class Builder(context: Context) : AdRequest.Builder(context) {
        /**
         * Small when the app sets no size type.
         */
        var sizeType = Type.Small
        var nativeAdViewBinder: NativeAdViewBinder? = null
        /**
         * Both start at the -1 unset value.
         */
        var colorCTA = -1
        var backgroundResource = -1

        fun setSizeType(type: Type) = apply { sizeType = type }
        fun setNativeAdViewBinder(binder: NativeAdViewBinder?) = apply { nativeAdViewBinder = binder }
        fun setColorCTA(color: Int) = apply { colorCTA = color }
        fun setBackgroundResource(resId: Int) = apply { backgroundResource = resId }

        override fun build() = NativeAdRequest(this)
    }
}

/** An app's own native layout and the ids of its views; loadingView shows while loading. */
class NativeAdViewBinder(
    val layoutId: Int,
    val titleTextViewId: Int,
    val bodyTextViewId: Int,
    val iconImageViewId: Int,
    val callToActionButtonId: Int,
    val mediaContentViewGroupId: Int,
    val loadingView: View? = null,
)
