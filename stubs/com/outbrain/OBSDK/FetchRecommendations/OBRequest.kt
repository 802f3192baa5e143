// Stand-in for the Outbrain SDK: a recommendations request for a page and a widget, and its listener.
package com.outbrain.OBSDK.FetchRecommendations

import com.outbrain.OBSDK.Entities.OBRecommendation

class OBRequest(val url: String, val widgetId: String)

interface OBFetchListener {
    fun onRecommendations(recommendations: List<OBRecommendation>)

    fun onFailure(error: Exception)
}
