/*
 * An ad of the monetization provider, read from JSON or a parcel, that toStory turns into a story
 * of type AD carrying the ad's id, handle and url. The parcel holds id, handle and url in that
 * order.
 */
package relation

import android.os.Parcel
import android.os.Parcelable
import entity.StoryEntity
import model.Story
import oa.StoryType
import org.json.JSONObject

/** An ad of the monetization provider, shown as a slide among the stories. */
class StorifyMeAd(val id: Long, val handle: String, val url: String?) : Parcelable {
    fun toStory(): Story = Story(StoryEntity(id, -1L, handle, StoryType.AD, url = url))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(handle)
        dest.writeString(url)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<StorifyMeAd> {
        override fun createFromParcel(p: Parcel) = StorifyMeAd(p.readLong(), p.readString() ?: "", p.readString())
        override fun newArray(size: Int) = arrayOfNulls<StorifyMeAd>(size)

        /**
         * A missing "handle" becomes an empty string; "url" is null when the key is missing or
         * JSON null.
         */
        fun fromJson(json: JSONObject) =
            StorifyMeAd(json.getLong("id"), json.optString("handle"), if (json.isNull("url")) null else json.optString("url"))
    }
}
