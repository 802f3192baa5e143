package ads.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.AdFormat
import model.AdType
import model.AdTypeMapper
import java.security.MessageDigest
import java.util.Locale

object AdUtils {
    private var country = ""

    // Reads back the frequency caps saved on an earlier run.
    suspend fun awaitConfig() = withContext(Dispatchers.IO) {
        FrequencyStore.load()
        FrequencyCap.load()
    }

    // A debuggable app runs the SDK in debug mode.
    fun syncConfig(context: Context) {
        Logger.isDebug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun collectDeviceInfo(context: Context) {
        country = context.resources.configuration.locales[0].country.ifEmpty { Locale.getDefault().country }
    }

    fun isTablet(context: Context): Boolean =
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

    fun hashDeviceId(id: String): String =
        MessageDigest.getInstance("MD5").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }

    // The device's country, sent as location to the platform and with each metric.
    fun currentLocation(): String = country

    fun toName(type: AdType): String = type.name.lowercase(Locale.ROOT)

    fun toAdType(name: String): AdType =
        AdType.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: AdType.Weldero

    fun formatName(format: AdFormat): String = format.name.lowercase(Locale.ROOT)

    fun toAdFormat(name: String): AdFormat =
        AdFormat.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: AdFormat.Custom

    fun toAdTypeMapper(name: String): AdTypeMapper =
        AdTypeMapper.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: AdTypeMapper.Direct

    fun label(name: String): String = "WeldeRo-$name"
}
