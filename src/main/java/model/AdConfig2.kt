package model

import app.ads.metrics.AdState
import request.RequestConfig

/**
 * One config from ad-unit-configs: the partner and its unit id for an ad unit. Times are in
 * milliseconds, -1 for none. rejectStore is the request it answers (ad unit id and reject list).
 */
class AdConfig2(
    val partnerType: AdType,
    val adType: AdFormat,
    val partnerAdType: AdFormat,
    val adUnitId: String,
    val refreshTime: Long,
    val maxImpressionTime: Long,
    val maxImpressionPerUser: Long,
    val loadTimeout: Long,
    val adConfigId: String,
    val frequencyChanged: Boolean,
    val rejectStore: RequestConfig,
    val adContent: AdConfig?,
    val adTypeMapper: AdTypeMapper,
    val vastTag: String?,
) : AdState
