/*
 * Outbrain-backed ad entry that renders one fetched recommendation into the request's container
 * view. For an Activity context only, loadAd shows a placeholder and fetches recommendations,
 * passing this entry and the request to OutbrainFetchCallback. showAd needs recommendation to be
 * set and loaded to be true. It maps the request to a Small, Medium or Big layout, fills that
 * layout from the recommendation, wires clicks to the Outbrain or disclosure URL, and swaps the
 * result into the container. The companion helpers launch an ACTION_VIEW intent and print any
 * failure instead of throwing.
 */
package app.outbrain

import ads.fetch.NativeAdHolder
import ads.util.AdUtils
import ads.util.BannerSizeMapping
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.outbrain.OBSDK.Entities.OBRecommendation
import com.outbrain.OBSDK.FetchRecommendations.OBRequest
import com.outbrain.OBSDK.Outbrain
import com.outbrain.OBSDK.Viewability.OBFrameLayout
import io.weldero.mobile.ads.R
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.AssetEntry
import io.weldero.mobile.ads.base.BannerAdRequest
import io.weldero.mobile.ads.base.NativeAdRequest
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import io.weldero.mobile.ads.utils.GifView

class OutbrainBannerAd(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long
) : AssetEntry(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {

    companion object {
        @JvmStatic
        fun openRecommendation(rec: OBRecommendation, view: View) {
            // Opens the disclosure click URL, not the listing itself; an exception, such as no app
            // handling the intent, is printed and ignored.
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(rec.disclosure.clickUrl)
                view.context.startActivity(i)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun openUrl(url: String?, view: View) {
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                view.context.startActivity(i)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    var recommendation: OBRecommendation? = null

    override fun showAd(request: AdRequest) {
        val view = request.view
        val listener = request.adShowedListener

        // Both the recommendation and the inherited loaded flag must be set; otherwise the error
        // is reported and the container is emptied, so no stale ad stays visible.
        if (recommendation == null || !loaded) {
            listener?.onError(ErrorCode.SHOW_ERROR)
            view?.removeAllViews()
            return
        }

        view?.let { container ->
            val size = when (request) {
                is BannerAdRequest -> request.tag ?: BannerAdRequest.AdTag.Small
                is NativeAdRequest -> when (BannerSizeMapping.sizeTypeIndex[request.sizeType.ordinal]) {
                    1 -> BannerAdRequest.AdTag.Medium
                    2 -> BannerAdRequest.AdTag.Big
                    else -> BannerAdRequest.AdTag.Small
                }
                else -> BannerAdRequest.AdTag.Small
            }

            val layout = when (size) {
                BannerAdRequest.AdTag.Medium -> R.layout.weldero_outbrain_banner_medium
                BannerAdRequest.AdTag.Big -> R.layout.weldero_outbrain_banner_big
                else -> R.layout.weldero_outbrain_banner_small
            }

            // Inflated with no parent, so the root joins the container only after the old views
            // are removed.
            val root = View.inflate(container.context, layout, null)
            val tvAds = root.findViewById<TextView>(R.id.tv_ads)
            val adView = root.findViewById<OBFrameLayout>(R.id.ad_view)
            val adBody = root.findViewById<TextView>(R.id.ad_body)
            val adIcon = root.findViewById<GifView>(R.id.ad_icon)
            val ivAdChoices = root.findViewById<GifView>(R.id.iv_ad_choices)
            val adMedia = root.findViewById<ImageView>(R.id.ad_media)

            recommendation?.let { rec ->
                tvAds.text = rec.content
                adBody.text = rec.sourceName
                // GIF thumbnails are played by the GifView itself; other thumbnails are loaded
                // through NativeAdHolder.
                if (rec.thumbnail.isGif) {
                    adIcon.loadGif(rec.thumbnail.url)
                } else {
                    val holder = NativeAdHolder(adIcon)
                    holder.execute(rec.thumbnail.url)
                }

                if (rec.isPaid) {
                    if (rec.shouldDisplayDisclosureIcon()) {
                        val holder = NativeAdHolder(ivAdChoices)
                        holder.execute(rec.disclosure.iconUrl)
                    }

                    // The disclosure click handler is set for every paid listing, even when no
                    // disclosure icon was loaded.
                    ivAdChoices.setOnClickListener {
                        openRecommendation(rec, it)
                    }
                }

                // The click URL is resolved once, when the ad is shown, and reused for every
                // click.
                val url = Outbrain.getUrl(rec)
                adView.setOnClickListener {
                    openUrl(url, it)
                }

                // Track viewability of this listing
                Outbrain.configureViewabilityPerListingFor(adView, rec)

                // Only video listings fill the media view, and only from a non-GIF logo; otherwise
                // adMedia stays as inflated.
                if (rec.isVideo) {
                    if (!rec.logo.isGif) {
                        val holder = NativeAdHolder(adMedia)
                        holder.execute(rec.logo.url)
                    }
                }
            }

            container.removeAllViews()
            container.addView(root)
            listener?.onAdShowed()
        } ?: AdShowCallback(listener)

        // Reached whether or not a container view was present, but skipped on the early error
        // return.
        loadCallback?.onLoadResult(null, false)
    }

    override fun loadAd(request: AdRequest, forceReload: Boolean) {
        val context = request.context

        val view = request.view
        // When the context is not an Activity, nothing is fetched and no callback fires.
        if (context is Activity) {
            view?.let {
                // A placeholder sized from the request fills the view while recommendations are
                // fetched.
                AssetEntry.showPlaceholder(
                    context,
                    it,
                    AdUtils.placeholderStyle(request),
                    AdUtils.placeholderWidth(request),
                    AdUtils.placeholderHeight(request)
                )
            }
            // Uses the location set during SDK initialization, together with this entry's
            // partner unit id (the widget).
            val obRequest = OBRequest(WeldeRoAd.INSTANCE.location, partnerId)
            Outbrain.fetchRecommendations(
                obRequest,
                OutbrainFetchCallback(
                    this,
                    request
                )
            )
        }
    }
}
