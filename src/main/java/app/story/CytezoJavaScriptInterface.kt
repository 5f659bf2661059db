/*
 * Receives JSON messages from the page's script through executeAction, reads their "action" string
 * and routes each one to an overridable hook inside a coroutine on the main dispatcher. Subclasses
 * override only the hooks they need; every hook is empty by default except three. Storage messages
 * are unpacked into key, value and story id before their hook runs, while most story and ad events
 * pass the whole message on. Analytics and story-action events fall back to the story callback
 * from AppHolder, and a share action is sent to onShareStory in place of onStoryAction.
 */
package app.story

import android.webkit.JavascriptInterface
import core.AppHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import unnamed.Logger
import org.json.JSONObject
import util.JsonHelper

abstract class CytezoJavaScriptInterface {

    /**
     * JavascriptInterface methods are called on a background thread, so each message is launched
     * here to run on the main thread; the SupervisorJob keeps an exception in one launched handler
     * from cancelling the scope for later messages.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    @JavascriptInterface
    fun executeAction(value: String?) {
        // A null message is ignored; a string that is not a JSON object makes the JSONObject
        // constructor throw here, before any coroutine starts.
        if (value != null) {
            val message = JSONObject(value)
            // A null action reaches the else branch below, so it goes to onUnknownAction.
            val action: String? = JsonHelper.getString(message, "action", null)

            Logger.debug("JS ACTION: $action")
            scope.launch {
                // For PREVENT_SWIPE_ACTION, only a data.value equal to Boolean true calls
                // onPreventSwipe; false, a missing value or the string "true" do nothing.
                when (action) {
                    "OPEN_PREV_STORY" -> onOpenPrevStory()
                    "OPEN_NEXT_STORY" -> onOpenNextStory()
                    "PREVENT_SWIPE_ACTION" -> JsonHelper.getObject(message, "data")?.get("value")
                        ?.let { if (it == true) onPreventSwipe() }

                    "STORAGE_GET" -> {
                        // Each return@launch ends only this message's coroutine, so a storage
                        // message without data or key is dropped silently.
                        val data = JsonHelper.getObject(message, "data") ?: return@launch
                        val key = JsonHelper.getString(data, "key", null) ?: return@launch
                        // optLong yields 0 when storyId is missing or cannot be read as a number,
                        // so the hook then receives 0.
                        onStorageGet(key, data.optLong("storyId"))
                    }

                    "STORAGE_SET" -> {
                        val data = JsonHelper.getObject(message, "data") ?: return@launch
                        val key = JsonHelper.getString(data, "key", null) ?: return@launch
                        val value = JsonHelper.getString(data, "value", null) ?: return@launch
                        onStorageSet(key, value)
                    }

                    "STORAGE_CLEAR" -> {
                        val data = JsonHelper.getObject(message, "data") ?: return@launch
                        val key = JsonHelper.getString(data, "key", null) ?: return@launch
                        onStorageClear(key)
                    }

                    "AD_LOADED" -> onAdLoaded(message)
                    "AD_FAILED" -> onAdFailed(message)
                    "STORY_LOADED" -> onStoryLoaded(message)
                    "STORY_SLIDE_OPEN" -> onStorySlideOpen(message)
                    "STORY_CLOSED" -> onStoryClosed(message)
                    "STORY_MUTED" -> onStoryMuted(message)
                    "STORY_UNMUTED" -> onStoryUnmuted(message)
                    "STORY_SEEN" -> onStorySeen(message)
                    "STORY_ANALYTICS_EVENT" -> onStoryAnalyticsEvent(message)
                    "STORY_ACTION" -> {
                        // SHARE_STORY carries its url and id in a nested data object; when that
                        // object exists, onShareStory runs and return@launch skips onStoryAction.
                        // In every other case, including a share without the nested object, the
                        // whole message goes to onStoryAction.
                        JsonHelper.getObject(message, "data")?.let { data ->
                            if (data.opt("type") == "SHARE_STORY") {
                                JsonHelper.getObject(data, "data")?.let { shareData ->
                                    val link = shareData["url"] as String
                                    // shareData["url"] throws JSONException when url is absent,
                                    // and the cast throws when it is not a String.
                                    this@CytezoJavaScriptInterface.onShareStory(
                                        shareData.optLong("id"),
                                        link,
                                    )
                                    return@launch
                                }
                            }
                        }
                        onStoryAction(message)
                    }

                    else -> onUnknownAction(message)
                }
            }
        }
    }

    open fun onOpenNextStory() {}
    open fun onOpenPrevStory() {}
    open fun onPreventSwipe() {}
    open fun onStorageGet(key: String, storyId: Long) {}
    open fun onStorageSet(key: String, value: String) {}
    open fun onStorageClear(key: String) {}
    open fun onAdLoaded(json: JSONObject) {}
    open fun onAdFailed(json: JSONObject) {}
    open fun onStoryLoaded(json: JSONObject) {}
    open fun onStorySlideOpen(json: JSONObject) {}
    open fun onStoryClosed(json: JSONObject) {}
    open fun onStoryMuted(json: JSONObject) {}
    open fun onStoryUnmuted(json: JSONObject) {}
    open fun onStorySeen(json: JSONObject) {}
    /**
     * For "story_started", story_id is read as Long, Int or numeric String; if it cannot be turned
     * into a Long, return@let skips only the onStoryStarted call. Every action, story_started
     * included, is then forwarded with its data to the story callback, if one is set. A message
     * without data or action does nothing.
     */
    open fun onStoryAnalyticsEvent(json: JSONObject) {
        (if (json.has("data")) json.getJSONObject("data") else null)?.let { data ->
            (if (data.has("action")) data.getString("action") else null)?.let { action ->
                when (action) {
                    "story_started" -> data.opt("story_id")?.let { id ->
                        onStoryStarted(
                            when (id) {
                                is Long -> id
                                is Int -> id.toLong()
                                is String -> id.toLongOrNull()
                                else -> null
                            } ?: return@let
                        )
                    }
                }
                AppHolder.instance.getStoryCallback()?.onEvent(action, data)
            }
        }
    }

    /**
     * Forwards data.type and the data object to the story callback; a message lacking data or type
     * is ignored.
     */
    open fun onStoryAction(json: JSONObject) {
        (if (json.has("data")) json.getJSONObject("data") else null)
            ?.also { data ->
                (if (data.has("type")) data.getString("type") else null)
                    ?.let { action -> AppHolder.instance.getStoryCallback()?.onAction(action, data) }
            }
    }

    open fun onStoryStarted(storyId: Long) {}
    open fun onShareStory(storyId: Long, link: String) {}
    /**
     * Default for unrecognised or null actions: logs the full message at info level.
     */
    open fun onUnknownAction(json: JSONObject) {
        Logger.info(json.toString())
    }
}
