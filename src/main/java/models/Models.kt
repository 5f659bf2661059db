/*
 * Turns server JSON into two answers. Monetization maps each "items" element through
 * StorifyMeAd.fromJson. Widget maps each "stories" element through StoryResponse.fromJson, in
 * array order, and builds a StoryGroup from "ads" only when that object is present, keyed by the
 * widget's own id.
 */
package models

import entity.StoryGroup
import model.StoryResponse
import oa.StoryFormat
import org.json.JSONObject
import relation.StorifyMeAd

/** The monetize items answer: {"items": [ad, ...]}. */
class Monetization(val items: List<StorifyMeAd>) {
    companion object {
        fun fromJson(json: JSONObject): Monetization {
            val items = json.getJSONArray("items")
            return Monetization((0 until items.length()).map { StorifyMeAd.fromJson(items.getJSONObject(it)) })
        }
    }
}

/**
 * A custom widget: {"id", "name", "stories": [story, ...], "ads": {"enabled", "format", "interval",
 * "offset", "max_count", "provider"}}; "ads" may be missing.
 */
class Widget(val id: Long, val name: String, val stories: List<StoryResponse>, val storyGroup: StoryGroup?) {
    companion object {
        fun fromJson(json: JSONObject): Widget {
            val id = json.getLong("id")
            val stories = json.getJSONArray("stories")
            // When "ads" is present, a missing required key or a format other than STORY or CUSTOM
            // throws; a missing "provider" gives an empty string.
            val group = json.optJSONObject("ads")?.let {
                StoryGroup(
                    id, it.getBoolean("enabled"), StoryFormat.valueOf(it.getString("format")), it.getInt("interval"),
                    it.getInt("offset"), it.getInt("max_count"), it.optString("provider")
                )
            }
            return Widget(id, json.optString("name"), (0 until stories.length()).map { StoryResponse.fromJson(stories.getJSONObject(it)) }, group)
        }
    }
}
