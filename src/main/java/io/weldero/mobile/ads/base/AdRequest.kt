/*
 * Freezes an app's ad request from a mutable Builder, plus one mutable impression flag. clone
 * rebuilds the request through toBuilder, which subclasses override so their extra fields survive,
 * and swaps in new listeners. A clone is a new object, so its impression starts at true again.
 */
package io.weldero.mobile.ads.base

import android.content.Context
import android.view.ViewGroup
import io.weldero.mobile.ads.interfaces.AdLoaderListener
import io.weldero.mobile.ads.interfaces.AdShowedListener

/** What an app asks an ad unit for: where to show it, whom to tell, and whether to load the next. */
open class AdRequest(builder: Builder) {
    val context: Context = builder.context
    val view: ViewGroup? = builder.view
    val adLoaderListener: AdLoaderListener? = builder.adLoaderListener
    val adShowedListener: AdShowedListener? = builder.adShowedListener
    val isAllowLoadNext: Boolean = builder.allowLoadNext
    /**
     * Every request is SINGLE, because requestType is not taken from the builder.
     */
    val requestType = RequestType.SINGLE

    // True until this request's first impression has been counted.
    var impression = true
        private set

    /**
     * One-way: nothing here sets the flag back to true.
     */
    fun updateImpression() {
        impression = false
    }

    // The same request with other listeners.
    fun clone(loaderListener: AdLoaderListener, showedListener: AdShowedListener): AdRequest =
        toBuilder().setAdLoaderListener(loaderListener).setAdShowedListener(showedListener).build()

    /**
     * Subclasses override this with their own Builder so that clone returns their type.
     */
    protected open fun toBuilder(): Builder = copyTo(Builder(context))

    /**
     * Copies the shared fields into any Builder subtype and returns it with that type, so callers
     * can go on setting subtype fields.
     */
    protected fun <T : Builder> copyTo(builder: T): T = builder.apply {
        view = this@AdRequest.view
        adLoaderListener = this@AdRequest.adLoaderListener
        adShowedListener = this@AdRequest.adShowedListener
        allowLoadNext = isAllowLoadNext
    }

    enum class RequestType {
        SINGLE,
    }

    open class Builder(val context: Context) {
        var view: ViewGroup? = null
        var adLoaderListener: AdLoaderListener? = null
        var adShowedListener: AdShowedListener? = null
        /**
         * True unless the app turns it off.
         */
        var allowLoadNext = true

        fun setView(view: ViewGroup?) = apply { this.view = view }
        fun setAdLoaderListener(listener: AdLoaderListener?) = apply { adLoaderListener = listener }
        fun setAdShowedListener(listener: AdShowedListener?) = apply { adShowedListener = listener }
        fun setAllowLoadNext(allow: Boolean) = apply { allowLoadNext = allow }

        open fun build() = AdRequest(this)
    }
}
