package ads.nativead2

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import ads.fetch.NativeAdHolder as ImageLoader
import ads.nativead.openUrl
import io.weldero.mobile.ads.base.AdRequest

/** An OpenRTB native's views, filled from its payload. */
internal class NativeAdHolder(
    private val ad: WeldeRoNativeAd,
    private val context: Context,
    private val payload: NativeAdPayload,
) {
    var adView: ViewGroup? = null

    /**
     * Puts the title, description (data 2), call to action (data 12), main image (img 3) and icon
     * (img 1) in their views; false when a required asset has no place here.
     */
    fun bind(
        iconBox: RelativeLayout,
        title: TextView,
        body: TextView,
        image: ImageView,
        callToAction: TextView,
        video: ViewGroup,
        request: AdRequest,
    ): Boolean {
        // The filter also fills the views as it goes. With several assets of one kind the last
        // wins, and every type 1 image adds another icon to iconBox.
        val bound = payload.assets.filter { asset ->
            asset.title?.let { title.text = it.text }
            asset.data?.let {
                when (it.type) {
                    2 -> body.text = it.value
                    12 -> callToAction.text = it.value
                }
            }
            asset.img?.let {
                when (it.type) {
                    1 -> ImageLoader(ImageView(context).also { icon -> iconBox.addView(icon) }).execute(it.url)
                    3 -> ImageLoader(image).execute(it.url)
                }
            }
            // Video assets never count as placed, so a required video makes bind return false.
            asset.title != null || asset.data?.type in listOf(2, 12) || asset.img?.type in listOf(1, 3)
        }
        callToAction.setOnClickListener { ad.openUrl(context, payload.link.url) }
        // With no adView, only the call to action opens the ad.
        adView?.setOnClickListener { ad.openUrl(context, payload.link.url) }
        // required 0 is optional. For example, a required title plus a required video gives false.
        return payload.assets.all { it.required == 0 || it in bound }
    }
}
