/*
 * Carries a widget's ads, placement and custom parameters, set through Builder and turned into URL
 * query pieces, each key and value URLEncoder-encoded in UTF-8. sliderParams joins ads, then
 * placement, then the custom pairs in insertion order with "&", or gives null when all are absent.
 * The parcel holds ads, placement, the pair count, then each key and value, and CREATOR reads them
 * back in that order.
 */
package playback

import android.os.Parcel
import android.os.Parcelable
import java.net.URLEncoder

/** What the app passes with a widget's requests: ads, placement and custom query parameters. */
class StoryPlaybackInfo private constructor(
    private val ads: String?,
    private val placement: String?,
    private val customParams: Map<String, String>,
) : Parcelable {

    /**
     * Example: setAds("a b") gives "ads=a+b", since URLEncoder uses form encoding; unset ads give
     * null.
     */
    fun adsQuery(): String? = ads?.let { "ads=${encode(it)}" }

    fun placementQuery(): String? = placement?.let { "placement=${encode(it)}" }

    fun queryParams(): Map<String, String>? = customParams.ifEmpty { null }

    /** All of it as one query string, for a screen that appends it to its page URL. */
    val sliderParams: String?
        get() = (listOfNotNull(adsQuery(), placementQuery()) + customParams.map { "${encode(it.key)}=${encode(it.value)}" })
            .joinToString("&").ifEmpty { null }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ads)
        dest.writeString(placement)
        dest.writeInt(customParams.size)
        customParams.forEach { (k, v) -> dest.writeString(k); dest.writeString(v) }
    }

    override fun describeContents(): Int = 0

    class Builder {
        private var ads: String? = null
        private var placement: String? = null
        private val customParams = LinkedHashMap<String, String>()

        fun setAds(ads: String) = apply { this.ads = ads }
        fun setPlacement(placement: String) = apply { this.placement = placement }
        fun addCustomParam(key: String, value: String) = apply { customParams[key] = value }
        /**
         * The map is copied, so pairs added to the builder later don't reach an instance already
         * built.
         */
        fun build() = StoryPlaybackInfo(ads, placement, LinkedHashMap(customParams))
    }

    companion object CREATOR : Parcelable.Creator<StoryPlaybackInfo> {
        override fun createFromParcel(p: Parcel): StoryPlaybackInfo {
            val ads = p.readString()
            val placement = p.readString()
            val params = LinkedHashMap<String, String>()
            // A null key or value read back becomes an empty string.
            repeat(p.readInt()) { params[p.readString() ?: ""] = p.readString() ?: "" }
            return StoryPlaybackInfo(ads, placement, params)
        }

        override fun newArray(size: Int) = arrayOfNulls<StoryPlaybackInfo>(size)
    }
}
