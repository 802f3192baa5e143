package ads.nativead2

// The OpenRTB native payload: the click link and the assets.
data class AdLink(val url: String)

data class AdTypeMapper(val vasttag: String)

data class AdNetwork(val text: String)

/**
 * type 1 is read as the icon and 3 as the main image.
 */
data class ImageAsset(val type: Int, val url: String)

/**
 * type 2 is read as the description and 12 as the call to action.
 */
data class DataAsset(val type: Int, val value: String)

/**
 * required 0 marks the asset optional; any other value makes it required.
 */
data class AssetEntry(
    val id: Int,
    val required: Int,
    val video: AdTypeMapper?,
    val title: AdNetwork?,
    val img: ImageAsset?,
    val data: DataAsset?,
)

data class NativeAdPayload(val link: AdLink, val assets: ArrayList<AssetEntry>)

// A refresh drops the loaded holder, so the next load binds the payload anew.
internal class LayoutMapper(ad: WeldeRoNativeAd) {
    init {
        // Building the mapper only clears the ad's held view.
        ad.nativeView = null
    }
}
