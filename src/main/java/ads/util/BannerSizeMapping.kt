package ads.util

/** The banner size drawn for each NativeAdRequest.Type: 0 Small, 1 Medium, 2 Big. */
object BannerSizeMapping {
    // By Type.ordinal: Small, Medium, Big, Custom (drawn Small).
    val sizeTypeIndex = intArrayOf(0, 1, 2, 0)
}
