package app.outbrain

import com.outbrain.OBSDK.Entities.OBRecommendation
import com.outbrain.OBSDK.FetchRecommendations.OBFetchListener
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest

/** Hears Outbrain's fetch: the first recommendation loads the banner; none, or a failure, fails its load. */
class OutbrainFetchCallback(private val ad: OutbrainBannerAd, private val request: AdRequest) : OBFetchListener {
    override fun onRecommendations(recommendations: List<OBRecommendation>) {
        val first = recommendations.firstOrNull()
        // An empty list is handled like a failure: the load is reset.
        if (first == null) {
            ad.reset(request)
            return
        }
        // Only the first recommendation is kept; the rest are dropped.
        ad.recommendation = first
        ad.loaded = true
        // The recommendation and flag are set before the load is reported.
        AdBase.loadAdUnit(ad, false, request)
    }

    override fun onFailure(error: Exception) {
        ad.reset(request)
    }
}
