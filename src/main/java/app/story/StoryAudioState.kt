/*
 * Chooses the mute state a story web view starts with, following one of three ApplyChangeBehaviour
 * modes, and pushes it to the page through a JavaScript call. The last-user-change mode reads the
 * per-widget preference written by currentState's setter. The single-story mode applies
 * defaultState once per story id, and the presented-stories mode uses currentState held in memory.
 */
package app.story

import oa.ApplyChangeBehaviour
import oa.AudioState
import com.calbedex.android_sdk.ui.view.CytezoWebView
import core.AppHolder

class StoryAudioState(
    private val behaviour: ApplyChangeBehaviour,
    private val defaultState: AudioState,
    val persistent: Boolean,
    private val widgetId: Long,
) {
    /**
     * Audio state used for [ApplyChangeBehaviour.APPLY_CHANGE_FOR_PRESENTED_STORIES].
     * Every change is also stored in the preferences, separated per widget.
     */
    var currentState: AudioState = defaultState
        set(value) {
            field = value
            AppHolder.instance.getPreferences().edit().run {
                putBoolean(prefsKey, field == AudioState.MUTED)
                apply()
            }
        }

    /**
     * Ids that have already received defaultState; only the single-story mode uses this list, and
     * resetAll lets an id be applied again.
     */
    private val appliedStoryIds = mutableListOf<Long>()

    private val prefsKey: String
        get() = "calbedex_me_audio_muted_widgetId__$widgetId"

    fun applyMute(storyId: Long, webView: CytezoWebView, resetAll: Boolean = false) {
        val state = when (behaviour) {
            ApplyChangeBehaviour.APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES -> {
                // When no preference is stored yet, the fallback is whether defaultState is MUTED.
                if (AppHolder.instance.getPreferences().getBoolean(prefsKey, defaultState == AudioState.MUTED)) {
                    AudioState.MUTED
                } else AudioState.UNMUTED
            }

            ApplyChangeBehaviour.APPLY_CHANGE_FOR_SINGLE_STORY -> {
                if (appliedStoryIds.contains(storyId) && !resetAll) return
                appliedStoryIds.add(storyId)
                defaultState
            }

            ApplyChangeBehaviour.APPLY_CHANGE_FOR_PRESENTED_STORIES -> currentState
        }
        webView.evaluateJavascript("window.cytezo.helpers.playStorySound(${state == AudioState.UNMUTED})") {}
    }
}
