package util

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import core.AppHolder
import oa.DynamicData
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.Executors
import unnamed.Logger

/** Keys of the extras the story screens read. */
object BundleKeys {
    /**
     * The screens that put these extras and the screens that read them must use the same text.
     */
    fun tutorialKey() = "cytezo_tutorial"
    fun extraParamsKey() = "extra_params"
    fun data() = "data"
    fun parcelableData() = "parcelable_data"
    fun widgetId() = "widget_id"
    fun pageSpacingStart() = "page_spacing_start"
    fun pageSpacingEnd() = "page_spacing_end"
    fun sourceId() = "source_id"
    fun playbackInfo() = "playback_info"
    fun dynamicData() = "dynamic_data"
    fun applyChangeBehaviour() = "apply_change_behaviour"
    fun urlPresentationBehaviour() = "url_presentation_behaviour"
    fun audioState() = "audio_state"
    fun persistent() = "audio_persistent"
    fun ads() = "ads"
    fun stories() = "stories"
}

/** Key-value storage of the story pages, in AppHolder's preferences. */
object Preferences {
    /** A missing key reads as the text "null". */
    fun getString(key: String): String = AppHolder.getInstance().preferences.getString(key, null) ?: "null"

    /**
     * apply writes to disk in the background, but a read right after already sees the new value.
     */
    fun putString(key: String, value: String) {
        AppHolder.getInstance().preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        AppHolder.getInstance().preferences.edit().remove(key).apply()
    }
}

object FontLoader {
    /** True when a spoken-feedback accessibility service is on. */
    fun isTtsEnabled(context: Context): Boolean {
        // When accessibility is off, this is false whatever services are listed.
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        return manager.isEnabled &&
            manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isNotEmpty()
    }

    /** The integrations as a URL-encoded JSON array of {type, data}; null when there are none. */
    fun encodeDynamicData(data: Array<DynamicData>): String? {
        // No integrations give null, not an encoded "[]".
        if (data.isEmpty()) return null
        val array = JSONArray()
        // Each data must be JSON object text; otherwise JSONObject throws JSONException out of
        // this function.
        data.forEach { array.put(JSONObject().put("type", it.type).put("data", JSONObject(it.data))) }
        return URLEncoder.encode(array.toString(), "UTF-8")
    }

    /**
     * One thread, so fonts download one at a time.
     */
    private val downloads = Executors.newSingleThreadExecutor()
    /**
     * Holds the URLs being fetched, so repeated calls start no second download.
     */
    private val pending = Collections.synchronizedSet(HashSet<String>())

    /**
     * The typeface of a family set with AppHolder.setFontFamilies; null if none. The app gives each
     * family an asset file name or a URL: a URL's font is fetched once into the cache directory
     * in the background, and null is returned until it is there.
     */
    fun loadTypeface(context: Context, family: String?): Typeface? {
        family ?: return null
        // Before AppHolder is initialized, no font is looked up.
        if (!AppHolder.isInitialized()) return null
        val font = AppHolder.getInstance().fontFamilies.firstOrNull { it?.familyName == family } ?: return null
        val source = font.assetsFontName
        return try {
            if (!source.startsWith("http://") && !source.startsWith("https://")) {
                return Typeface.createFromAsset(context.assets, source)
            }
            // The cache name comes from the URL's hash as an unsigned number: hashCode -1 gives
            // "cytezo_font_4294967295".
            val file = File(context.cacheDir, "cytezo_font_${source.hashCode().toUInt()}")
            // A missing file has length 0, so only a finished download is used.
            if (file.length() > 0) return Typeface.createFromFile(file)
            // add is false while the URL is already downloading, so no second task is queued.
            if (pending.add(source)) downloads.execute {
                try {
                    // The font is written to ".part" and renamed when complete, so a half-written
                    // file never passes the length check.
                    val part = File(file.path + ".part")
                    URL(source).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                    part.renameTo(file)
                } catch (e: Exception) {
                    Logger.log("Font failed: $source $e")
                } finally {
                    // Removed in finally, so after a failure the next call tries again.
                    pending.remove(source)
                }
            }
            null
        } catch (e: RuntimeException) {
            null
        }
    }
}

object JsonHelper {
    /**
     * A missing key and a JSON null both give default.
     */
    fun getString(json: JSONObject, key: String, default: String?): String? =
        if (json.has(key) && !json.isNull(key)) json.getString(key) else default

    fun getObject(json: JSONObject, key: String): JSONObject? = json.optJSONObject(key)
}

/** How the story screen's window looks. */
class ParcelableData(val fullScreen: Boolean) : Parcelable {
    /**
     * fullScreen is written as 1 or 0; createFromParcel treats only 1 as true.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(if (fullScreen) 1 else 0)
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ParcelableData> {
        override fun createFromParcel(p: Parcel) = ParcelableData(p.readInt() == 1)
        override fun newArray(size: Int) = arrayOfNulls<ParcelableData>(size)
    }
}

object WindowUtils {
    fun applyParcelableData(data: ParcelableData?, window: Window) {
        // Null data or fullScreen false leaves the window as it is. The flag is only added, never
        // cleared.
        if (data?.fullScreen == true) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
