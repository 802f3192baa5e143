// Stand-in for the Outbrain SDK: a recommendation and its images and disclosure.
package com.outbrain.OBSDK.Entities

class OBRecommendation(
    val content: String,
    val sourceName: String,
    val thumbnail: OBImage,
    val isPaid: Boolean,
    val disclosure: OBDisclosure,
    val isVideo: Boolean,
    val logo: OBImage,
    val url: String,
) {
    fun shouldDisplayDisclosureIcon(): Boolean = isPaid && disclosure.iconUrl.isNotEmpty()
}

class OBImage(val url: String, val isGif: Boolean)

class OBDisclosure(val iconUrl: String, val clickUrl: String)
