package ads.nativead

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ads.util.AdUtils
import io.weldero.mobile.ads.R
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BannerAdRequest
import android.widget.TextView
import model.AdSettings2

/** The platform's own banner content, drawn in the direct layout of the request's tag. */
class NativeAdPayload(private val ad: NativeAd2, private val context: Context, private val settings: AdSettings2) {
    var adView: View? = null
    private val mapping = NativeSizeMapping(ad, context, settings)

    fun load(request: AdRequest) {
        // A non-banner request has no tag and, like Big, gets the big layout. Tiny and Small share
        // the small one.
        val view = LayoutInflater.from(context).inflate(when (AdUtils.adTag(request)) {
            BannerAdRequest.AdTag.Tiny, BannerAdRequest.AdTag.Small -> R.layout.weldero_direct_native_small
            BannerAdRequest.AdTag.Medium -> R.layout.weldero_direct_native_medium
            else -> R.layout.weldero_direct_native_big
        }, null) as ViewGroup
        // Must be set before bind, which puts the click listener on rootView.
        mapping.rootView = view
        mapping.bind(
            adLogo = view.findViewById(R.id.ad_logo),
            adHeadline = view.findViewById(R.id.ad_headline),
            adBody = view.findViewById(R.id.ad_body),
            adIcon = view.findViewById(R.id.ad_icon),
            adCallToAction = view.findViewById(R.id.ad_call_to_action),
            adVideo = view.findViewById(R.id.ad_video),
            adWeb = view.findViewById(R.id.web),
            nativeRequest = request,
        )
        // The view is published only after it is fully bound.
        adView = view
    }

    // At show: the title goes in the given view, and a click on the container opens the ad.
    fun bind(request: AdRequest, titleView: TextView, container: ViewGroup) {
        titleView.text = settings.title
        // The click is counted, then the landing url is opened.
        container.setOnClickListener { ad.openUrl(it.context, settings.url) }
    }
}

// A refresh drops the held content, so the next load builds it anew.
internal suspend fun RefreshJob(ad: NativeAd2) {
    ad.nativeAd = null
}
