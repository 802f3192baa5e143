/*
 * Presents a native ad built from one AdConfig. loadAd first checks the frequency cap, shows a
 * placeholder in the request's container, then inflates either a built-in layout chosen by size or
 * a caller-supplied layout. It binds that layout through a NativeSizeMapping, stores it in
 * viewHolder and hands off to AdBase.loadAdUnit. showAd takes that holder, attaches its root view,
 * fills the body text, applies styling, records the impression and clears viewHolder, so each
 * loaded view is attached by at most one showAd call. loadAd must therefore run before showAd has
 * anything to display.
 */
package ads.nativead

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.RelativeLayout.LayoutParams
import android.widget.TextView
import ads.AbstractNativeAdAdapter
import model.AdConfig
import ads.util.AdUtils.getBackgroundRes
import ads.util.AdUtils.getCtaColor
import ads.util.AdUtils.getSizeType
import io.weldero.mobile.ads.R
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.NativeAdRequest
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import kotlinx.coroutines.launch

/**
 * adConfig is the only ad source here; when it or its data is null, every load ends in
 * onLoadFailed.
 */
class NativeAdPresenter(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
    val adConfig: AdConfig?,
) : AbstractNativeAdAdapter(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {

    /**
     * Holds the loaded but not yet shown ad; while non-null, loadAd skips building a new view and
     * showAd can display this one.
     */
    var viewHolder: NativeSizeMapping? = null

    val lazyDefaults = lazy {
        WeldeRoAd.mainScope.launch {
        }
    }

    override fun showAd(request: AdRequest) {
        val viewAttach = request.view
        val context = request.context

        showListener = request.adShowedListener
        val holder = viewHolder
        // The frequency check wins when choosing the error: cap exceeded with a holder present
        // gives REJECT_BY_FREQUENCY, cap allowed with no holder gives SHOW_ERROR. The container is
        // emptied so a leftover placeholder does not stay visible.
        if (this.isFrequencyAllowed().not() || holder == null) {
            viewAttach?.removeAllViews()
            notifyShowError(
                showListener,
                if (this.isFrequencyAllowed().not()) ErrorCode.REJECT_BY_FREQUENCY else ErrorCode.SHOW_ERROR
            )
        } else if (viewAttach == null) {
            // This case calls the listener directly rather than going through notifyShowError.
            showListener?.onError(ErrorCode.NO_VIEW_TO_ATTACH)
        } else {
            // SHOW_ERROR is also reported when the root view is missing or no load callback is set
            holder.rootView?.let { rootView ->
                viewAttach.addView(rootView)

                viewHolder?.let { current ->
                    rootView.findViewById<TextView>(R.id.ad_body).run {
                        // For test ads the title is a format string taking a size label and the
                        // container's current width in pixels, for example a Small request in a
                        // 320-wide container formats with "50" and "320"; a container not yet laid
                        // out reports width 0.
                        if (current.settings.isTestAd) {
                            text = String.format(
                                current.settings.title,
                                getSizeType(request).run {
                                    when (this) {
                                        NativeAdRequest.Type.Medium -> {
                                            "100"
                                        }

                                        NativeAdRequest.Type.Small -> {
                                            "50"
                                        }

                                        else -> {
                                            "250"
                                        }
                                    }
                                },
                                viewAttach.width.toString(),
                            )
                        } else {
                            text = current.settings.title
                        }
                    }
                }

                // Custom layouts keep their own styling; -1 from getCtaColor or getBackgroundRes
                // means no value was given, so nothing is changed.
                if (getSizeType(request) != NativeAdRequest.Type.Custom) {
                    if (getCtaColor(request) != -1) {
                        rootView.findViewById<Button>(R.id.ad_call_to_action)?.backgroundTintList =
                            ColorStateList.valueOf(getCtaColor(request))
                        rootView.findViewById<TextView>(R.id.tv_ads)?.backgroundTintList =
                            ColorStateList.valueOf(getCtaColor(request))
                    }
                    if (getBackgroundRes(request) != -1) {
                        rootView.setBackgroundResource(getBackgroundRes(request))
                    }
                }

                this.onImpression(request)
                // Must be cleared before loadAd below, since loadAd returns early while viewHolder
                // is set and would only report the old result instead of building a new ad.
                viewHolder = null
                if (request.isAllowLoadNext) {
                    // The follow-up request is built from the context alone, so it has no
                    // container and no placeholder is drawn for it.
                    loadAd(AdRequest(AdRequest.Builder(context)), false)
                    loadCallback?.onLoadResult(error = null, success = true)
                } else {
                    loadCallback?.onLoadResult(error = null, success = false)
                }
            } ?: notifyShowError(showListener, ErrorCode.SHOW_ERROR)
        }

        // Runs on every path that has a container, including the error paths above.
        viewAttach?.let { postWhenVisible(it, request) }
    }

    override fun loadAd(request: AdRequest, callLoadNext: Boolean) {
        if (this.isFrequencyAllowed().not()) {
            // Bắn reject
            rejectByFrequency(request, true)
            return
        }

        // Already holding an unshown ad, so the result is reported without inflating again.
        if (viewHolder != null) {
            handleLoadResult(callLoadNext, request, false)
            return
        }

        val viewAttach = request.view
        val context = request.context

        viewAttach?.let {
            // Picks the placeholder by size; Custom yields no resource id and instead shows the
            // binder's loading view if one exists, otherwise the container is left as it is.
            val loadingViewResId = when (getSizeType(request = request)) {
                NativeAdRequest.Type.Big -> R.layout.weldero_shimmer_native_big
                NativeAdRequest.Type.Small -> R.layout.weldero_shimmer_native_small
                NativeAdRequest.Type.Medium -> R.layout.weldero_shimmer_native_medium
                NativeAdRequest.Type.Custom -> {
                    (request as? NativeAdRequest)?.nativeAdViewBinder?.loadingView?.let { loadingView ->
                        viewAttach.apply {
                            removeAllViews()
                            addView(loadingView)
                        }
                    }
                    null
                }
            }

            loadingViewResId?.let { resId ->
                showShimmer(
                    context,
                    viewAttach,
                    resId,
                    (request as? NativeAdRequest)?.colorCTA ?: -1,
                    (request as? NativeAdRequest)?.backgroundResource ?: -1
                )
            }
        }

        // Without config data the load fails here, and viewHolder stays null so a later showAd
        // reports SHOW_ERROR.
        val data = adConfig?.data ?: run {
            onLoadFailed(request)
            return
        }

        data.run {
            // The holder is assigned to viewHolder first, then its views are built and bound
            // inside apply.
            NativeSizeMapping(this@NativeAdPresenter, context, data).also { viewHolder = it }.apply {
                // Both conditions are needed for the custom path; a Custom request without a
                // binder layoutId falls through to the built-in small layout.
                if (getSizeType(request) == NativeAdRequest.Type.Custom && (request as? NativeAdRequest)?.nativeAdViewBinder?.layoutId != null) {
                    val nativeAdViewBinder = (request as NativeAdRequest).nativeAdViewBinder
                    // The caller's layout is inflated into a wrapper FrameLayout, which then gets
                    // a RelativeLayout pinned top-end as the logo slot and a full-size WebView
                    // added last, so the WebView sits above the other children.
                    val view = LayoutInflater.from(context)
                        .inflate(R.layout.weldero_ortb_native_custom, null) as FrameLayout

                    LayoutInflater.from(context).inflate(
                        nativeAdViewBinder!!.layoutId,
                        view,
                        true
                    )
                    val container = RelativeLayout(context)
                    container.layoutParams = LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).also { params ->
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        params.addRule(RelativeLayout.ALIGN_PARENT_END)
                    }
                    view.addView(container)
                    val adHeadline =
                        view.findViewById<TextView>(nativeAdViewBinder.titleTextViewId)
                    val adBody = view.findViewById<TextView>(nativeAdViewBinder.bodyTextViewId)
                    val adIcon =
                        view.findViewById<ImageView>(nativeAdViewBinder.iconImageViewId)
                    val adCallToAction =
                        view.findViewById<TextView>(nativeAdViewBinder.callToActionButtonId)

                    val adVideo = view.findViewById<ViewGroup>(nativeAdViewBinder.mediaContentViewGroupId)
                    val adWeb = WebView(context).apply {
                        layoutParams = LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                    view.addView(adWeb)

                    // rootView is set before bind so the holder already owns the view that showAd
                    // will later attach.
                    rootView = view
                    bind(
                        adLogo = container,
                        adHeadline = adHeadline!!,
                        adBody = adBody!!,
                        adIcon = adIcon!!,
                        adCallToAction = adCallToAction!!,
                        adVideo = adVideo!!,
                        adWeb = adWeb,
                        nativeRequest = request
                    )
                } else {
                    // Medium and Big have their own layouts; every other type, Small or a Custom
                    // request lacking a layoutId, uses the small layout.
                    val rView = LayoutInflater.from(context).inflate(
                        when (getSizeType(request)) {
                            NativeAdRequest.Type.Medium -> R.layout.weldero_direct_native_medium
                            NativeAdRequest.Type.Big -> R.layout.weldero_direct_native_big
                            else -> R.layout.weldero_direct_native_small
                        }, null
                    )
                    val adIcon = rView.findViewById<ImageView>(R.id.ad_icon)
                    val adHeadline = rView.findViewById<TextView>(R.id.ad_headline)
                    val adBody = rView.findViewById<TextView>(R.id.ad_body)
                    val logo = rView.findViewById<View>(R.id.ad_logo)
                    val adCallToAction = rView.findViewById<TextView>(R.id.ad_call_to_action)
                    val adVideo = rView.findViewById<ViewGroup>(R.id.ad_video)
                    val adWeb = rView.findViewById<WebView>(R.id.web)

                    rootView = rView as ViewGroup
                    bind(
                        adLogo = logo!!,
                        adHeadline = adHeadline!!,
                        adBody = adBody!!,
                        adIcon = adIcon!!,
                        adCallToAction = adCallToAction!!,
                        adVideo = adVideo!!,
                        adWeb = adWeb!!,
                        nativeRequest = request
                    )
                }
            }

            // callLoadNext is passed on as isLoaded; this runs for both the custom and the
            // built-in path.
            AdBase.loadAdUnit(this@NativeAdPresenter, isLoaded = callLoadNext, request = request)
        }
    }

    /**
     * Readiness depends only on the isTestAd flag in the config data, not on whether viewHolder
     * holds a loaded view; missing config or data gives false.
     */
    override fun isReadyToShow(): Boolean {
        return adConfig?.data?.isTestAd ?: false
    }

    override fun scheduleReload() {
        WeldeRoAd.mainScope.launch {
            lazyDefaults
        }
    }
}
