/*
 * Builds stories from API JSON and carries them between components in Parcels. The Parcel write
 * and the read must list the fields in the same order.
 */
package model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/** A story as the API sends it (an item of a widget's "stories" array). */
class StoryResponse(
    val id: Long,
    val handle: String,
    val name: String?,
    val url: String?,
    val resizedPoster: String?,
    val originalPoster: String?,
    val thumbnail: String?,
    val live: Boolean,
    val updatedAt: String?,
    val tags: String?,
    val deeplink: String?,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        // writeString takes null, so the optional fields pass through as they are.
        listOf(handle, name, url, resizedPoster, originalPoster, thumbnail).forEach(dest::writeString)
        // The boolean goes as 1 or 0.
        dest.writeInt(if (live) 1 else 0)
        listOf(updatedAt, tags, deeplink).forEach(dest::writeString)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<StoryResponse> {
        /**
         * Reads in writeToParcel's order: a long, six strings, an int, three strings. A null
         * handle comes back as an empty string.
         */
        override fun createFromParcel(p: Parcel) = StoryResponse(
            p.readLong(), p.readString() ?: "", p.readString(), p.readString(), p.readString(), p.readString(),
            p.readString(), p.readInt() == 1, p.readString(), p.readString(), p.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<StoryResponse>(size)

        /**
         * Gives null for a missing or JSON-null key, where optString alone would give a string.
         */
        private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

        /**
         * id and handle are required, and getLong and getString throw JSONException without them.
         * Tags given as an array are kept as its JSON text. live is false when absent.
         */
        fun fromJson(json: JSONObject) = StoryResponse(
            json.getLong("id"), json.getString("handle"), json.str("name"), json.str("url"),
            json.str("resized_poster"), json.str("original_poster"), json.str("thumbnail"),
            json.optBoolean("live"), json.str("updated_at"), json.optJSONArray("tags")?.toString() ?: json.str("tags"),
            json.str("deeplink")
        )
    }
}
