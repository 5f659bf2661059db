/*
 * Robolectric tests for GalleryFragmentViewManager. Each test builds an AppCompatActivity with a
 * FrameLayout as its content, creates wrappers through the manager with a RecordingReactContext's
 * themed context, attaches them and sets props, then calls settle so fragment transactions and
 * Compose frames run before any assertion. The tests expect a GalleryWrapperFragment tagged with
 * the wrapper's React tag, whose view is the wrapper's first child. Props and events stay per
 * wrapper, and the fragment count follows attach, reattach and drop.
 */
package com.lanbetor.gallery

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.lanbetor.ShadowArguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class GalleryFragmentViewManagerTest {
    /**
     * Gives each test a fresh directory for the PNGs that photo writes.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun showsTheGalleryInAFragmentAndReportsOnTheWrapper() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val rn = RecordingReactContext(activity)
        val manager = GalleryFragmentViewManager()
        // Tag 9 is used later both as the fragment tag "9" and as the event target.
        val wrapper = manager.createView(9, rn.themed(), null, null, null)
        // A fixed width with WRAP_CONTENT height, so measuredHeight can only be positive if the
        // gallery measures itself.
        host.addView(wrapper, FrameLayout.LayoutParams(900, FrameLayout.LayoutParams.WRAP_CONTENT))
        manager.setValues(wrapper, JavaOnlyArray.of(photo(tmp.root, "a.png"), photo(tmp.root, "b.png")))
        settle()

        val fragment = activity.supportFragmentManager.findFragmentByTag("9")
        assertTrue(fragment is GalleryFragmentViewManager.GalleryWrapperFragment)
        // The fragment's view must be the very view placed inside the wrapper, not a copy.
        assertSame(fragment!!.view, wrapper.getChildAt(0))
        assertTrue(wrapper.getChildAt(0) is ComposeGalleryView)
        // The wrapper takes the gallery's own height: the pager plus the pagination row.
        assertTrue(wrapper.measuredHeight > 0)
        // Only the first page has been viewed, so exactly one event arrives, with the index as the
        // string "0".
        assertEquals(listOf(JsEvent(9, "onImageViewed", mapOf("index" to "0"))), rn.events)
    }

    @Test
    fun twoGalleriesTakeTheirOwnPropsAndReportOnTheirOwnWrappers() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val rn = RecordingReactContext(activity)
        val manager = GalleryFragmentViewManager()
        val wrappers = listOf(9, 10).map { manager.createView(it, rn.themed(), null, null, null) }
        wrappers.forEach { host.addView(it, FrameLayout.LayoutParams(900, FrameLayout.LayoutParams.WRAP_CONTENT)) }
        wrappers.forEach { manager.setValues(it, JavaOnlyArray.of(photo(tmp.root, "a.png"))) }
        // Promo text goes to the first wrapper only, which checks that props do not leak between
        // wrappers.
        manager.setPromoText(wrappers[0], "first")
        settle()

        // The text is set as "first" and expected as "FIRST" on the first wrapper only.
        assertEquals(listOf(true, false), wrappers.map { "FIRST" in texts(it) })
        // Both wrappers report, each under its own tag.
        assertEquals(setOf(9, 10), rn.events.map { it.target }.toSet())
    }

    @Test
    fun reattachingKeepsOneFragmentAndDroppingTheWrapperRemovesIt() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val manager = GalleryFragmentViewManager()
        val wrapper = manager.createView(9, RecordingReactContext(activity).themed(), null, null, null)
        // Detaching and reattaching twice gives three attaches, which must not pile up fragments.
        repeat(2) {
            host.removeView(wrapper)
            host.addView(wrapper)
            settle(100)
        }
        assertEquals(1, activity.supportFragmentManager.fragments.size)

        // Dropping the view instance must remove its fragment once the transaction runs.
        manager.onDropViewInstance(wrapper)
        settle(100)
        assertEquals(0, activity.supportFragmentManager.fragments.size)
    }
}
