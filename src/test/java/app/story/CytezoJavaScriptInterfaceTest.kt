/*
 * Checks how executeAction routes page actions: a SHARE_STORY story action goes to onShareStory, a
 * story action without a type goes to onStoryAction, and a story_started analytics event goes to
 * onStoryStarted and then to the app's StoryCallback onEvent. Ids given as JSON numbers or as text
 * both arrive as Long values.
 */
package app.story

import android.os.Looper
import core.AppHolder
import core.Region
import core.StoryCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CytezoJavaScriptInterfaceTest {
    @Test
    fun pageActionsReachTheirHooksWithLongIds() {
        // The StoryCallback is set on AppHolder's instance, so the holder is initialized first.
        AppHolder.initialize(RuntimeEnvironment.getApplication(), "key", "account-1", Region.EU)
        val seen = mutableListOf<Any>()
        AppHolder.getInstance().storyCallback = object : StoryCallback {
            override fun onEvent(type: String, data: JSONObject) { seen += "event:$type" }
        }
        val bridge = object : CytezoJavaScriptInterface() {
            override fun onShareStory(storyId: Long, link: String) { seen += "share:$storyId:$link" }
            override fun onStoryStarted(storyId: Long) { seen += "started:$storyId" }
        }

        // 5000000001 lies above Int.MAX_VALUE (2147483647), so onShareStory getting it whole shows
        // the id is read as a Long.
        bridge.executeAction("""{"action":"STORY_ACTION","data":{"type":"SHARE_STORY","data":{"id":5000000001,"url":"https://s/1"}}}""")
        bridge.executeAction("""{"action":"STORY_ANALYTICS_EVENT","data":{"action":"story_started","story_id":"42"}}""")
        // Idling the main looper runs any hook executeAction posts there before the calls are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()

        // The order shows onStoryStarted is called before the app's onEvent for the same analytics
        // action.
        assertEquals(listOf("share:5000000001:https://s/1", "started:42", "event:story_started"), seen)
    }

    @Test
    fun storyActionsWithoutATypeOrSharedWithATextIdReachTheirHooks() {
        val seen = mutableListOf<Any>()
        val bridge = object : CytezoJavaScriptInterface() {
            override fun onShareStory(storyId: Long, link: String) { seen += "share:$storyId" }
            override fun onStoryAction(json: JSONObject) { seen += "action" }
        }

        bridge.executeAction("""{"action":"STORY_ACTION","data":{"label":"Buy"}}""")
        bridge.executeAction("""{"action":"STORY_ACTION","data":{"type":"SHARE_STORY","data":{"id":"42","url":"https://s/42"}}}""")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("action", "share:42"), seen)
    }
}
