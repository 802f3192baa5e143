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
    private var appKey: String? = null
    private var testMode = false
    private var testLocation: String? = null

    @JvmStatic
    fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    @JvmStatic
    fun testLocation(location: String) {
        testLocation = location
    }

    @JvmStatic
    fun register(context: Context, appKey: String) {
        this.appKey = appKey
    }

    // Answers on the main looper with a paid and an organic recommendation of the widget for the
    // page, their images on the page's host; a request without a page url or widget fails.
    @JvmStatic
    fun fetchRecommendations(request: OBRequest, listener: OBFetchListener) {
        val page = runCatching { URL(request.url) }.getOrNull()
        Handler(Looper.getMainLooper()).post {
            if (page == null || request.widgetId.isBlank()) {
                listener.onFailure(IllegalArgumentException("no page or widget: ${request.url} ${request.widgetId}"))
            } else {
                listener.onRecommendations(listOf(true, false).map { recommendation(page, request.widgetId, it) })
            }
        }
    }

    private fun recommendation(page: URL, widget: String, paid: Boolean): OBRecommendation {
        val host = "${page.protocol}://${page.authority}"
        val name = page.path.substringAfterLast('/').ifEmpty { "home" }
        val kind = if (paid) "paid" else "organic"
        return OBRecommendation(
            content = "A $kind story from $widget on $name",
            sourceName = if (paid) "Sponsor of $name ($widget)" else "More on $name ($widget)",
            thumbnail = OBImage("$host/images/$widget-$kind.png", false),
            isPaid = paid,
            disclosure = OBDisclosure(if (paid) "$host/images/disclosure.png" else "", "$host/pages/disclosure"),
            isVideo = !paid,
            logo = OBImage("$host/images/$widget-logo.png", false),
            url = "$host/pages/$name/$widget-$kind",
        )
    }

    @JvmStatic
    fun getUrl(recommendation: OBRecommendation): String = recommendation.url

    @JvmStatic
    fun configureViewabilityPerListingFor(layout: OBFrameLayout, recommendation: OBRecommendation) {
        layout.listing = recommendation
    }
}
