/*
 * Adds an optional size tag to AdRequest. Its toBuilder copies the tag along with the base fields,
 * so clone yields a BannerAdRequest with the same tag.
 */
package io.weldero.mobile.ads.base

import android.content.Context

class BannerAdRequest(builder: Builder) : AdRequest(builder) {
    val tag: AdTag? = builder.tag

    override fun toBuilder(): AdRequest.Builder = copyTo(Builder(context)).setTag(tag)

    enum class AdTag {
        Tiny,
        Small,
        Medium,
        Big,
        MEDIUM_RECTANGLE,
        LARGE_BANNER,
    }

    class Builder(context: Context) : AdRequest.Builder(context) {
        var tag: AdTag? = null

        fun setTag(tag: AdTag?) = apply { this.tag = tag }

        override fun build() = BannerAdRequest(this)
    }
}
