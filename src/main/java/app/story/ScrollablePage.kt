/*
 * Declares the commands a pager screen sends to its story pages. Most carry the screen's current
 * position so that each page can tell whether the call is meant for it. setControlsVisible,
 * setSwipeBlocked, resumeStory and pausePlayback carry no position.
 */
package app.story

import oa.AudioState
import org.json.JSONObject

/** A story page that the pager's screen drives; position is the screen's current page. */
interface ScrollablePage {
    fun openNextSlide(position: Int)
    fun openPreviousSlide(position: Int)
    fun setControlsVisible(visible: Boolean)
    fun setSwipeBlocked(blocked: Boolean)
    fun pauseSlideAudio(position: Int)
    fun handleSlideProgress(json: JSONObject, position: Int, total: Int)
    fun onScrollStateChanged(state: Int, position: Int)
    fun toggleStoryPlayback(position: Int)
    fun setSoundState(state: AudioState, position: Int)
    fun resumeStory(fromBeginning: Boolean)
    fun pausePlayback(hideControls: Boolean)
    /**
     * duration is passed on to the page as a number.
     */
    fun showNotification(position: Int, title: String, message: String?, duration: Double)
}
