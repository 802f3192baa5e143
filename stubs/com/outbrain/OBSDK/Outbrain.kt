// Stand-in for the Outbrain SDK: registration, test settings, recommendations for a page's widget, their urls and viewability.
package com.outbrain.OBSDK

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.outbrain.OBSDK.Entities.OBDisclosure
import com.outbrain.OBSDK.Entities.OBImage
import com.outbrain.OBSDK.Entities.OBRecommendation
import com.outbrain.OBSDK.FetchRecommendations.OBFetchListener
import com.outbrain.OBSDK.FetchRecommendations.OBRequest
import com.outbrain.OBSDK.Viewability.OBFrameLayout
import java.net.URL

object Outbrain {
    /**
     * Ignored here; the Outbrain SDK serves test recommendations in test mode.
     */
    @JvmStatic
    fun setTestMode(testMode: Boolean) {}

    @JvmStatic
    fun testLocation(location: String) {}

    @JvmStatic
    fun register(context: Context, appKey: String) {}

    // Answers on the main looper with a paid recommendation of the widget for the page, its images
    // on the page's host; a request without a page url or widget fails.
    @JvmStatic
    fun fetchRecommendations(request: OBRequest, listener: OBFetchListener) {
        // Built locally; the Outbrain SDK fetches from its servers.
        val page = runCatching { URL(request.url) }.getOrNull()
        Handler(Looper.getMainLooper()).post {
            if (page == null || request.widgetId.isBlank()) {
                listener.onFailure(IllegalArgumentException("no page or widget: ${request.url} ${request.widgetId}"))
            } else {
                listener.onRecommendations(listOf(recommendation(page, request.widgetId)))
            }
        }
    }

    private fun recommendation(page: URL, widget: String): OBRecommendation {
        val host = "${page.protocol}://${page.authority}"
        val name = page.path.substringAfterLast('/').ifEmpty { "home" }
        return OBRecommendation(
            content = "A paid story from $widget on $name",
            sourceName = "Sponsor of $name ($widget)",
            thumbnail = OBImage("$host/images/$widget-paid.png", false),
            isPaid = true,
            disclosure = OBDisclosure("$host/images/disclosure.png", "$host/pages/disclosure"),
            isVideo = false,
            logo = OBImage("$host/images/$widget-logo.png", false),
            url = "$host/pages/$name/$widget-paid",
        )
    }

    @JvmStatic
    fun getUrl(recommendation: OBRecommendation): String = recommendation.url

    @JvmStatic
    fun configureViewabilityPerListingFor(layout: OBFrameLayout, recommendation: OBRecommendation) {}
}
