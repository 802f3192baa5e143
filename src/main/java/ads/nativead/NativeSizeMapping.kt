/*
 * Fills the views of an inflated native layout from AdSettings2. Icon and logo images are fetched
 * in the background, a VideoView is added only when there is a video, and the WebView is shown
 * only when there is html. Clicks on the call to action and on the root view both go to openUrl,
 * which reports a Click metric before it starts a VIEW intent.
 */
package ads.nativead

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import ads.fetch.NativeAdHolder
import app.ads.metrics.MetricType
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import model.AdSettings2

/** Fills a native layout's views from the platform's own ad content. */
class NativeSizeMapping(private val ad: AdBase, private val context: Context, val settings: AdSettings2) {
    /**
     * Must be set before bind; if it is null, only the call to action opens the ad.
     */
    var rootView: ViewGroup? = null

    fun bind(
        adLogo: View,
        adHeadline: TextView,
        adBody: TextView,
        adIcon: ImageView,
        adCallToAction: TextView,
        adVideo: ViewGroup,
        adWeb: WebView,
        nativeRequest: AdRequest,
    ) {
        adHeadline.text = settings.title
        adBody.text = settings.body
        // An empty cta leaves the layout's own text in place.
        if (settings.cta.isNotEmpty()) adCallToAction.text = settings.cta
        NativeAdHolder(adIcon).execute(settings.icon)
        // A logo container that is not an image gets one.
        val logo = adLogo as? ImageView ?: ImageView(context).also { (adLogo as ViewGroup).addView(it, RelativeLayout.LayoutParams(48, 48)) }
        NativeAdHolder(logo).execute(settings.logo)
        settings.video?.let { video ->
            adVideo.addView(VideoView(context).apply { setVideoURI(Uri.parse(video.url)) })
        }
        // With no html the web view keeps its layout visibility. settings.url serves as the base
        // URL for the html.
        if (settings.html.isNotEmpty()) {
            adWeb.loadDataWithBaseURL(settings.url, settings.html, "text/html", "utf-8", null)
            adWeb.visibility = View.VISIBLE
        }
        val open = View.OnClickListener { ad.openUrl(it.context, settings.url) }
        adCallToAction.setOnClickListener(open)
        rootView?.setOnClickListener(open)
    }
}

// Opens the ad's landing url and counts the click.
fun AdBase.openUrl(context: Context, url: String) {
    // The click is reported before the launch, so it still counts when no activity handles the
    // url. runCatching swallows that failure, and FLAG_ACTIVITY_NEW_TASK lets a context that is
    // not an activity start it.
    reportMetric(MetricType.Click, null)
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
