/*
 * Data classes for the platform's own ad content: format and type strings over the creative's
 * text, image, link, HTML and optional video fields.
 */
package model

/** The platform's own ad content (a config's adContent). */
data class AdConfig(
    val formatStr: String,
    val typeStr: String,
    val data: AdSettings2,
)

data class AdSettings2(
    val title: String,
    val body: String,
    val icon: String,
    val video: VideoContent?,
    val image: String,
    val cta: String,
    val closeTime: Long?,
    val logo: String,
    val url: String,
    val html: String,
    val isTestAd: Boolean,
)

data class VideoContent(
    val url: String,
    val format: String,
    val vastContent: String,
)
