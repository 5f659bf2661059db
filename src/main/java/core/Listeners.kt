package core

import actions.StoryAction
import entity.StoryEntity
import model.Story
import oa.ControlsVisibility
import oa.StartMode
import org.json.JSONObject

/** Playback commands for the open story screen (see AppHolder.playback). */
interface SdkListener {
    /**
     * Empty defaults, so a screen overrides only the commands it handles.
     */
    fun onCloseRequested() {}
    fun onControlsVisibilityChanged(controlsVisibility: ControlsVisibility) {}
    fun onStartModeChanged(mode: StartMode) {}
}

/** Notifications for the open story screen (see AppHolder.showNotification). */
interface StoryEventListener {
    fun onNotification(title: String, message: String?, duration: Double)
}

/** The app's view of the SDK's events. */
interface StoryCallback {
    /**
     * Empty defaults, so the app overrides only the events it wants.
     */
    fun onLoad(duration: Long, stories: List<Story>) {}
    fun onStoryOpened(story: Story, index: Int) {}
    fun onStoryClosed(story: Story) {}
    fun onStoryShared(story: Story) {}
    fun onAction(type: String, data: JSONObject) {}
    fun onEvent(type: String, data: JSONObject) {}
    fun onFail(error: ErrorEvent) {}

    /** Asked before a story with a deep link opens; by default the SDK opens it. */
    fun handleStory(story: Story, action: (StoryAction) -> Unit) {
        // An override chooses by calling action with its own StoryAction.
        action(StoryAction.OPEN_STORY_BY_DEFAULT)
    }
}

/**
 * A fun interface, so a lambda or a method reference such as callback::onFail fits.
 */
fun interface ErrorListener {
    fun onError(error: ErrorEvent)
}

/** A failure of the SDK: what failed, for which object, and why. */
class ErrorEvent(
    private val type: Type,
    private val source: Source,
    val id: Long?,
    private val message: String,
    private val exception: Throwable?,
) {
    enum class Type { REMOTE_DECODE_FAILURE, NETWORK_ERROR }
    enum class Source { ADS, WIDGET }

    fun type(): Type = type
    fun objectType(): Source = source
    fun message(): String = message
    fun exception(): Throwable? = exception
}

/**
 * Each url ends in "/"; getBaseUrl still adds one to any value that lacks it.
 */
enum class Region(val url: String) {
    // The regions' hosts are not in this code; a run sets AppHolder.SERVER_URL_PROPERTY.
    EU("https://eu.cytezo.invalid/"),
    US("https://us.cytezo.invalid/"),
    DEV("https://dev.cytezo.invalid/"),
}

interface StoryViewerListener {
    fun onStoryViewerClosed()
    fun onStoryPageSelected(entity: StoryEntity, index: Int)
}
