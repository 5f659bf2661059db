package com.calbedex.android_sdk

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import core.AppHolder
import com.calbedex.android_sdk.ui.slider.CyteZoHandlerActivity
import oa.ResumeMode
import playback.StoryPlaybackInfo
import app.story.StoryProgressStore
import util.BundleKeys

/**
 * Launcher for displaying stories by handle.
 */
@androidx.annotation.Keep
class PreviewStoryByHandleLauncher private constructor() {

    /**
     * Launches a preview story by handle.
     *
     * @param context The context used to launch the story.
     * @param handle The handle identifying the story.
     * @param playbackInfo Optional playback information passed to the story screen.
     * @param resumeMode Optional resume mode passed to the story progress store.
     * @param overridePendingTransitionFlags Optional flags added to the launch intent.
     */
    fun launch(context: Context, handle: String, playbackInfo: StoryPlaybackInfo? = null, resumeMode:ResumeMode? = null, overridePendingTransitionFlags:Int? = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) {

        // Does nothing until the app holder is initialized, so an early call is silently ignored.
        if (!AppHolder.isInitialized()) return

        // Resets the progress store to index 0 with the requested resume mode before the screen
        // opens.
        StoryProgressStore.instance.open(0,resumeMode)

        context.startActivity(
            Intent(
                context,
                CyteZoHandlerActivity::class.java
            ).apply {
                // A null value adds no flags; the default avoids history and keeps the screen out
                // of recents.
                if(overridePendingTransitionFlags != null)addFlags(overridePendingTransitionFlags)
                putExtra("handle", handle)
                // With no playback info, null is stored under the slider-params key.
                putExtra(BundleKeys.extraParamsKey(), playbackInfo?.sliderParams)
            },
            ActivityOptions.makeCustomAnimation(
                context,
                R.anim.slide_in_right,
                R.anim.nothing
            ).toBundle()
        )
    }

    companion object {
        /**
         * Lazily created, so the one shared instance is built on first getInstance call.
         */
        private val INSTANCE: PreviewStoryByHandleLauncher by lazy { PreviewStoryByHandleLauncher() }
        fun getInstance(): PreviewStoryByHandleLauncher {
            return INSTANCE
        }
    }
}
