package com.calbedex.android_sdk.ui.slider

import android.os.Bundle
import android.view.KeyEvent
import com.calbedex.android_sdk.ui.BaseActivity
import core.StoryViewerListener
import entity.StoryEntity
import util.BundleKeys

/**
 * Hosts [StoryViewer], the player as a fragment: hands it the launch extras (the same Bundle,
 * under BundleKeys.data(), that SliderActivity reads) and the keys, and closes with it.
 */
class StoryViewerActivity : BaseActivity(), StoryViewerListener {
    private lateinit var viewer: StoryViewer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewer = StoryViewer()
        viewer.setStoryViewerListener(this)
        // commitNow adds the viewer at once, before updateArguments is called on it.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, viewer).commitNow()
        intent?.getBundleExtra(BundleKeys.data())?.let { viewer.updateArguments(it) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        viewer.handleKeyEvent(event) ?: super.dispatchKeyEvent(event)

    override fun onStoryViewerClosed() {
        closeScreen()
    }

    override fun onStoryPageSelected(entity: StoryEntity, index: Int) {}

    override fun finish() {
        // Told before super.finish() on every finish, including the one from closeScreen().
        viewer.markFinishing()
        super.finish()
    }
}
