package ads.fetch

import android.graphics.BitmapFactory
import android.widget.ImageView
import io.weldero.mobile.ads.pub.WeldeRoAd
import kotlinx.coroutines.launch
import java.net.URL

/** Loads an image url into an ImageView: fetched and decoded off the main thread, set on it. */
class NativeAdHolder(private val view: ImageView) {
    fun execute(url: String) {
        WeldeRoAd.ioScope.launch {
            // A failed open or read, or data BitmapFactory cannot decode (null), leaves the view
            // as it was.
            val bitmap = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
                ?: return@launch
            // The view is set back on the main thread.
            WeldeRoAd.mainScope.launch { view.setImageBitmap(bitmap) }
        }
    }
}
