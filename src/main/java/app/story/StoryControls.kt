package app.story

import android.view.MotionEvent

/** What a story page and its touch handler ask of the screen that holds the pager. */
interface StoryControls {
    /** Closes the screen and reports the story closed. */
    fun finishWithStory(widgetId: Long, storyId: Long) {}
    fun closeSlider() {}
    /**
     * False by default, so a page starts outside accessibility mode unless the screen overrides
     * this.
     */
    fun isTalkBackEnabled(): Boolean = false
    /** A touch the handler did not use, for the screen. */
    fun onSlideTouch(event: MotionEvent) {}
    fun goToNext() {}
    fun goToPrevious() {}
    /** Moves on to the next story. */
    fun advance() {}
    fun isLastSlide(position: Int): Boolean = false
    fun disableSwipe() {}
    fun enableSwipe() {}
}
