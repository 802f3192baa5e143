/*
 * Builds a native ad from a JSON payload holding a "link" object and an "assets" array, then shows
 * it in a caller-supplied container. loadAd shows a placeholder in the container, parses the
 * payload into NativeAdPayload and inflates either a built-in layout chosen by size type or a
 * binder-supplied custom layout. It then hands the views to a NativeAdHolder stored in nativeView
 * and continues through AdBase.loadAdUnit. showAd later attaches that holder's view, applies
 * colour and background styling, reports the impression and clears nativeView, so each loaded ad
 * is attached at most once. Both entry points check the frequency cap first.
 */
package ads.nativead2

import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import io.weldero.mobile.ads.R
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BannerAdRequest
import io.weldero.mobile.ads.base.NativeAdRequest
import io.weldero.mobile.ads.base.NativeAdViewBinder
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import ads.AbstractNativeAdAdapter
import ads.util.AdUtils
import ads.util.Logger
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Native ad adapter that renders OpenRTB native payloads. */
internal class WeldeRoNativeAd(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
) : AbstractNativeAdAdapter(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {

    /**
     * The single loaded ad waiting to be shown: loadAd assigns it before binding views, and showAd
     * sets it back to null after attaching the view.
     */
    var nativeView: NativeAdHolder? = null

    val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Attaches the stored ad only when the frequency cap allows it, a holder exists and the
     * request carries a container. Every other combination ends in an error callback.
     */
    override fun showAd(request: AdRequest) {
        val adContainer = request.view
        val activity = request.context
        showListener = request.adShowedListener
        val holder = nativeView
        // When this fails, the else branch reports REJECT_BY_FREQUENCY if the cap blocked the ad,
        // and SHOW_ERROR if the cap passed but no holder was loaded.
        if (isFrequencyAllowed() && holder != null) {
            if (adContainer != null) {
                // A holder whose adView was never set falls through to the run block and reports
                // SHOW_ERROR.
                holder.adView?.let { adViewRaw ->
                    adContainer.addView(adViewRaw)
                    // Tinting and background apply only to the built-in layouts; Custom layouts
                    // are left as the binder defined them.
                    if (AdUtils.getSizeType(request) != NativeAdRequest.Type.Custom) {
                        // -1 means no colour was given (loadAd uses the same fallback), so the
                        // default tint of the CTA and the ad label is kept.
                        if (AdUtils.getCtaColor(request) != -1) {
                            adViewRaw.findViewById<Button>(R.id.ad_call_to_action)?.backgroundTintList =
                                ColorStateList.valueOf(AdUtils.getCtaColor(request))
                            adViewRaw.findViewById<TextView>(R.id.tv_ads)?.backgroundTintList =
                                ColorStateList.valueOf(AdUtils.getCtaColor(request))
                        }
                        if (AdUtils.getBackgroundRes(request) != -1) {
                            adViewRaw.setBackgroundResource(AdUtils.getBackgroundRes(request))
                        }
                    }
                    onImpression(request)
                    // Cleared after the impression so a second showAd cannot attach the same view
                    // again, and so the next loadAd does not return early.
                    nativeView = null
                    if (request.isAllowLoadNext) {
                        // The follow-up request is built only from the context and has no view, so
                        // loadAd skips the placeholder step and only parses and binds.
                        val adRequest = AdRequest(AdRequest.Builder(activity))
                        loadAd(adRequest, false)
                        // The first argument is always null here; the flag tells the callback
                        // whether a follow-up load was started.
                        loadCallback?.onLoadResult(null, true)
                    } else {
                        loadCallback?.onLoadResult(null, false)
                    }
                } ?: run {
                    notifyShowError(showListener, ErrorCode.SHOW_ERROR)
                }
            } else {
                showListener?.onError(ErrorCode.NO_VIEW_TO_ATTACH)
            }
        } else {
            // Clears the container, including any placeholder that loadAd put there, before the
            // error is reported.
            adContainer?.removeAllViews()
            notifyShowError(
                showListener,
                if (isFrequencyAllowed()) ErrorCode.SHOW_ERROR else ErrorCode.REJECT_BY_FREQUENCY,
            )
        }
        // Runs for any non-null container, whether or not the show succeeded.
        adContainer?.let { postWhenVisible(it, request) }
    }

    /**
     * Parses and binds a new ad unless one is already stored or the frequency cap rejects the
     * load.
     */
    override fun loadAd(request: AdRequest, isPrecache: Boolean) {
        if (isFrequencyAllowed()) {
            val adContainer = request.view
            val activity = request.context
            // An ad that is already loaded is reported as the result without parsing again; the
            // false flag is passed on to handleLoadResult.
            if (nativeView != null) {
                handleLoadResult(isPrecache, request, false)
                return
            }
            if (adContainer != null) {
                val ns = request as? NativeAdRequest
                // Picks the placeholder size, e.g. a BannerAdRequest tagged MEDIUM_RECTANGLE gets
                // the medium placeholder and any untagged or other request gets the small one.
                val shimmerSize = when (request) {
                    is NativeAdRequest -> request.sizeType
                    is BannerAdRequest -> {
                        when (request.tag) {
                            BannerAdRequest.AdTag.MEDIUM_RECTANGLE -> NativeAdRequest.Type.Medium
                            BannerAdRequest.AdTag.LARGE_BANNER -> NativeAdRequest.Type.Big
                            else -> NativeAdRequest.Type.Small
                        }
                    }
                    else -> NativeAdRequest.Type.Small
                }
                // Banner and other non-native requests have no colour or background, so both fall
                // back to -1.
                val ctaShim = ns?.colorCTA ?: -1
                val bgShim = ns?.backgroundResource ?: -1
                when (shimmerSize) {
                    NativeAdRequest.Type.Medium -> showShimmer(
                        activity,
                        adContainer,
                        R.layout.weldero_shimmer_native_medium,
                        ctaShim,
                        bgShim,
                    )
                    NativeAdRequest.Type.Big -> showShimmer(
                        activity,
                        adContainer,
                        R.layout.weldero_shimmer_native_big,
                        ctaShim,
                        bgShim,
                    )
                    // A Custom request shows the binder's own loading view if it has one;
                    // otherwise the container is left untouched.
                    NativeAdRequest.Type.Custom -> {
                        val viewBinder = ns?.nativeAdViewBinder
                        viewBinder?.loadingView?.let {
                            adContainer.removeAllViews()
                            adContainer.addView(it)
                        }
                    }
                    else -> showShimmer(
                        activity,
                        adContainer,
                        R.layout.weldero_shimmer_native_small,
                        ctaShim,
                        bgShim,
                    )
                }
            }
            // In debug mode the bundled payload is parsed instead of the stored one
            val payload = if (Logger.isDebug) {
                Base64.decode(
                    "ewogICAgImxpbmsiOiB7CiAgICAgICJ1cmwiOiAiaHR0cHM6Ly9zdGFnZS5wdWJzdGFyLmlvLyIKICAgIH0sCiAgICAiYXNzZXRzIjogWwogICAgICB7CiAgICAgICAgImlkIjogMTIzLAogICAgICAgICJyZXF1aXJlZCI6IDEsCiAgICAgICAgInRpdGxlIjogewogICAgICAgICAgInRleHQiOiAiV2F0Y2ggdGhpcyBhd2Vzb21lIHRoaW5nIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyNCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJ2aWRlbyI6IHsKICAgICAgICAgICJ2YXN0dGFnIjogImh0dHBzOi8vcHViYWRzLmcuZG91YmxlY2xpY2submV0L2dhbXBhZC9hZHM/aXU9LzIxNzc1NzQ0OTIzL2V4dGVybmFsL3NpbmdsZV9wcmVyb2xsX3NraXBwYWJsZSZzej02NDB4NDgwJmNpdV9zenM9MzAweDI1MCUyQzcyOHg5MCZnZGZwX3JlcT0xJm91dHB1dD12YXN0JnVudmlld2VkX3Bvc2l0aW9uX3N0YXJ0PTEmZW52PXZwJmltcGw9cyZjb3JyZWxhdG9yPSIKICAgICAgICB9CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAxMjUsCiAgICAgICAgInJlcXVpcmVkIjogMSwKICAgICAgICAiaW1nIjogewogICAgICAgICJ0eXBlIiA6IDEsCiAgICAgICAgICAidXJsIjogImh0dHBzOi8vaS5pYmIuY28vU1Y3ZE41Mi9sb2dvLXB1YnN0YXIuanBnIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyOCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJpbWciOiB7CiAgICAgICAgICAidHlwZSIgOiAzLCAgICAgICAgICAgIAogICAgICAgICAgInVybCI6ICJodHRwczovL3B1YmZ1dHVyZS5jb20vc3RhdGljL21lZGlhL2Jhbm5lcjEuMGFmNzg2MDAucG5nIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyNiwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJkYXRhIjogewogICAgICAgICAgInR5cGUiIDogMSwgICAgICAgICAgICAKICAgICAgICAgICJ2YWx1ZSI6ICJNeSBCcmFuZCIKICAgICAgICB9CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAxMjcsCiAgICAgICAgInJlcXVpcmVkIjogMSwKICAgICAgICAiZGF0YSI6IHsKICAgICAgICAgICJ0eXBlIiA6IDIsICAgICAgICAgICAgCiAgICAgICAgICAidmFsdWUiOiAiV2F0Y2ggYWxsIGFib3V0IHRoaXMgYXdlc29tZSBzdG9yeSBvZiBzb21lb25lIHVzaW5nIG15IHByb2R1Y3QuIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyOCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJkYXRhIjogewogICAgICAgICAgInR5cGUiIDogMTIsICAgICAgICAgICAgCiAgICAgICAgICAidmFsdWUiOiAiT1BFTiIKICAgICAgICB9CiAgICAgIH0KICAgIF0KICB9",
                    Base64.DEFAULT,
                ).decodeToString()
            } else {
                // Outside debug mode, partnerId is parsed directly as the JSON payload.
                partnerId
            }
            // Any JSONException from a missing "link", "url", "assets" or asset "id", or from a
            // wrongly typed field, is caught here. The result is null, which leads to
            // onLoadFailed.
            val payloadObj = try {
                val json = JSONObject(payload)
                val linkObj = json.getJSONObject("link")
                val link = AdLink(linkObj.getString("url"))
                val assetsJsonArray = json.getJSONArray("assets")
                val assets = arrayListOf<AssetEntry>()
                for (i in 0 until assetsJsonArray.length()) {
                    val assetObj = assetsJsonArray.getJSONObject(i)
                    val id = assetObj.getInt("id")
                    // An asset without "required" is stored with 0.
                    val required = if (assetObj.has("required")) {
                        assetObj.getInt("required")
                    } else {
                        0
                    }
                    // The video, title, img and data parts are each optional, so one entry can
                    // carry several of them or none.
                    val video = if (assetObj.has("video")) {
                        val videoObj = assetObj.getJSONObject("video")
                        AdTypeMapper(videoObj.getString("vasttag"))
                    } else {
                        null
                    }
                    val title = if (assetObj.has("title")) {
                        val titleObj = assetObj.getJSONObject("title")
                        AdNetwork(titleObj.getString("text"))
                    } else {
                        null
                    }
                    val img = if (assetObj.has("img")) {
                        val imgObj = assetObj.getJSONObject("img")
                        ImageAsset(imgObj.getInt("type"), imgObj.getString("url"))
                    } else {
                        null
                    }
                    val data = if (assetObj.has("data")) {
                        val dataObj = assetObj.getJSONObject("data")
                        DataAsset(dataObj.getInt("type"), dataObj.getString("value"))
                    } else {
                        null
                    }

                    // id and required are passed by name and the four optional parts by position,
                    // so their order must match the AssetEntry constructor.
                    val asset = AssetEntry(
                        id = id,
                        required = required,
                        video,
                        title,
                        img,
                        data,
                    )
                    assets.add(asset)
                }
                NativeAdPayload(link, assets)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (payloadObj != null) {
                // The holder is stored in nativeView before binding, so it is set whether or not
                // the binding succeeds.
                val holder = NativeAdHolder(this, activity, payloadObj)
                nativeView = holder
                var adView: ViewGroup?
                var titleTv: TextView?
                var bodyTv: TextView?
                var iconIv: ImageView?
                var ctaBtn: TextView?
                var videoRl: ViewGroup?
                var layoutBg: RelativeLayout?
                val boundTrue = if (AdUtils.getSizeType(request) == NativeAdRequest.Type.Custom &&
                    (request as NativeAdRequest).nativeAdViewBinder?.layoutId != null
                ) {
                    // This branch runs only for a Custom size type with a binder layoutId. A
                    // Custom request without a layoutId falls to the else branch and gets the
                    // small built-in layout.
                    adView = LayoutInflater.from(activity).inflate(
                        R.layout.weldero_ortb_native_custom,
                        null,
                    ) as FrameLayout
                    val nativeAdBinder: NativeAdViewBinder = request.nativeAdViewBinder!!
                    // The binder layout is inflated straight into the FrameLayout wrapper because
                    // attachToRoot is true.
                    LayoutInflater.from(activity).inflate(
                        nativeAdBinder.layoutId,
                        adView,
                        true,
                    )
                    // Created in code and added after the binder layout, so it sits above that
                    // layout in the top-end corner.
                    layoutBg = RelativeLayout(activity)
                    val params = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                    layoutBg.layoutParams = params
                    adView.addView(layoutBg)
                    // Every binder id must resolve to a view in its layout; a missing one makes
                    // the !! in the bind call below throw, and nothing here catches that.
                    titleTv = adView.findViewById(nativeAdBinder.titleTextViewId)
                    bodyTv = adView.findViewById(nativeAdBinder.bodyTextViewId)
                    iconIv = adView.findViewById(nativeAdBinder.iconImageViewId)
                    ctaBtn = adView.findViewById(nativeAdBinder.callToActionButtonId)
                    videoRl = adView.findViewById(nativeAdBinder.mediaContentViewGroupId)
                    holder.adView = adView
                    holder.bind(layoutBg, titleTv!!, bodyTv!!, iconIv!!, ctaBtn!!, videoRl!!, request)
                } else {
                    // Only Medium and Big have their own layouts; Small, and Custom without a
                    // layoutId, use the small layout.
                    val bodyID = when (AdUtils.getSizeType(request)) {
                        NativeAdRequest.Type.Medium -> R.layout.weldero_ortb_native_medium
                        NativeAdRequest.Type.Big -> R.layout.weldero_ortb_native_big
                        else -> R.layout.weldero_ortb_native_small
                    }
                    adView = LayoutInflater.from(activity).inflate(bodyID, null) as ViewGroup
                    // In the built-in layouts, the view with id ad_icon is the RelativeLayout
                    // passed to bind in the position the custom branch fills with its corner
                    // container.
                    layoutBg = adView.findViewById(R.id.ad_icon)
                    titleTv = adView.findViewById(R.id.ad_headline)
                    bodyTv = adView.findViewById(R.id.ad_body)
                    iconIv = adView.findViewById(R.id.ad_logo)
                    ctaBtn = adView.findViewById(R.id.ad_call_to_action)
                    videoRl = adView.findViewById(R.id.ad_video)
                    holder.adView = adView
                    holder.bind(layoutBg!!, titleTv!!, bodyTv!!, iconIv!!, ctaBtn!!, videoRl!!, request)
                }
                // boundTrue is the value returned by holder.bind in whichever branch ran, and it
                // decides whether the load continues or fails.
                if (boundTrue) {
                    AdBase.loadAdUnit(this, isPrecache, request)
                } else {
                    onLoadFailed(request)
                }
            } else {
                // Reached when the payload could not be parsed.
                onLoadFailed(request)
            }
        } else {
            // Loads blocked by the frequency cap are reported through rejectByFrequency, passing
            // true.
            rejectByFrequency(request, true)
        }
    }

    override fun scheduleReload() {
        // LayoutMapper is constructed on WeldeRoAd.mainScope, so any view work it does runs on
        // that scope's dispatcher, not on the caller's thread.
        WeldeRoAd.mainScope.launch {
            // The new instance is not kept, so any effect comes from its constructor.
            LayoutMapper(this@WeldeRoNativeAd)
        }
    }
}
