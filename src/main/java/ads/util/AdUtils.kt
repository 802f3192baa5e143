package ads.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BannerAdRequest
import io.weldero.mobile.ads.base.NativeAdRequest
import io.weldero.mobile.ads.R
import android.view.ViewGroup
import model.AdFormat
import model.AdType
import model.AdTypeMapper
import java.security.MessageDigest
import java.util.Locale

object AdUtils {
    /**
     * Empty until collectDeviceInfo runs, and currentLocation returns it as is.
     */
    private var country = ""

    // Reads back the frequency caps saved on an earlier run.
    suspend fun awaitConfig() = withContext(Dispatchers.IO) {
        // Both stores are read from preferences on the IO dispatcher, FrequencyStore first.
        FrequencyStore.load()
        FrequencyCap.load()
    }

    // A debuggable app runs the SDK in debug mode.
    fun syncConfig(context: Context) {
        // The infix and binds tighter than !=, so this is (flags and DEBUGGABLE) != 0.
        Logger.isDebug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun collectDeviceInfo(context: Context) {
        // The first configured locale's country is used; if it is empty, the default locale's.
        country = context.resources.configuration.locales[0].country.ifEmpty { Locale.getDefault().country }
    }

    fun isTablet(context: Context): Boolean =
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

    fun hashDeviceId(id: String): String =
        MessageDigest.getInstance("MD5").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }

    // The device's country, sent as location to the platform and with each metric.
    fun currentLocation(): String = country

    /**
     * The ROOT locale keeps names the same under any device locale.
     */
    fun toName(type: AdType): String = type.name.lowercase(Locale.ROOT)

    /**
     * Matches ignoring case; an unknown name becomes Weldero.
     */
    fun toAdType(name: String): AdType =
        AdType.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: AdType.Weldero

    fun formatName(format: AdFormat): String = format.name.lowercase(Locale.ROOT)

    /**
     * An unknown name becomes Custom.
     */
    fun toAdFormat(name: String): AdFormat =
        AdFormat.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: AdFormat.Custom

    /**
     * An unknown name becomes Direct.
     */
    fun toAdTypeMapper(name: String): AdTypeMapper =
        AdTypeMapper.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: AdTypeMapper.Direct

    fun label(name: String): String = "WeldeRo-$name"

    fun adTag(request: AdRequest): BannerAdRequest.AdTag? = (request as? BannerAdRequest)?.tag

    // A banner's height in px by its tag: 250 dp for Big (MREC), 100 dp for Medium, else 60 dp.
    fun bannerSize(request: AdRequest): Int = placeholderHeight(request)

    /**
     * A non-banner request is named "default".
     */
    fun placementName(request: AdRequest): String = adTag(request)?.name?.lowercase(Locale.ROOT) ?: "default"

    fun getSizeType(request: AdRequest): NativeAdRequest.Type =
        (request as? NativeAdRequest)?.sizeType ?: NativeAdRequest.Type.Small

    // -1 when the request sets none.
    fun getCtaColor(request: AdRequest): Int = (request as? NativeAdRequest)?.colorCTA ?: -1

    fun getBackgroundRes(request: AdRequest): Int = (request as? NativeAdRequest)?.backgroundResource ?: -1

    // The Outbrain banner's placeholder: the shimmer of its size (the tag, or the native size
    // through BannerSizeMapping), full width and 60, 100 or 250 dp high.
    fun placeholderStyle(request: AdRequest): Int = intArrayOf(
        R.layout.weldero_shimmer_native_small,
        R.layout.weldero_shimmer_native_medium,
        R.layout.weldero_shimmer_native_big,
    )[sizeIndex(request)]

    fun placeholderWidth(request: AdRequest): Int = ViewGroup.LayoutParams.MATCH_PARENT

    fun placeholderHeight(request: AdRequest): Int =
        (request.context.resources.displayMetrics.density * intArrayOf(60, 100, 250)[sizeIndex(request)]).toInt()

    private fun sizeIndex(request: AdRequest): Int =
        (request as? NativeAdRequest)?.let { BannerSizeMapping.sizeTypeIndex[it.sizeType.ordinal] }
            ?: when (adTag(request)) {
                BannerAdRequest.AdTag.Medium -> 1
                BannerAdRequest.AdTag.Big -> 2
                else -> 0
            }
}
