/*
 * Drives ZoomViewManager under Robolectric the way React Native would. create puts a viewer root
 * under a host FrameLayout in an activity and sends command "1" with the items. Each test then
 * jumps the ViewPager2, sends command "2", drops the view, destroys the activity or injects
 * touches. Results are read from the activity's fragment manager, the recorded JS events, the
 * ExoPlayer behind the PlayerView and the activity's requested orientation. Frames are paused
 * before every test, so each step is followed by settle for layout to happen.
 */
package com.lanbetor.zoom

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.viewpager2.widget.ViewPager2
import com.facebook.react.bridge.JavaOnlyArray
import com.lanbetor.R
import com.lanbetor.ShadowArguments
import com.lanbetor.gallery.JsEvent
import com.lanbetor.gallery.RecordingReactContext
import com.lanbetor.gallery.photo
import com.lanbetor.gallery.settle
import com.sydemex.dealstogo.MainActivity
import com.sydemex.dealstogo.ShadowReactActivityDelegate
import chat.webview.ChatWidget
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class ZoomViewManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    // create re-lays the host out on every frame, for good: frames run only as the clock moves.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Writes eight zero bytes under the temporary folder and returns the file's URI string. The
     * content is not real media, so only the name's suffix differs between items.
     */
    private fun file(name: String) = File(tmp.root, name).apply { writeBytes(ByteArray(8)) }.toURI().toString()

    /** A ZoomViewManager view in [activity] that got React Native's create command for [items]. */
    private fun create(activity: AppCompatActivity, vararg items: String): Triple<RecordingReactContext, FrameLayout, ZoomViewManager> {
        // The host becomes the activity's content view, so the viewer's fragments end up in that
        // activity's supportFragmentManager, where page and the tests look for them.
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val rn = RecordingReactContext(activity)
        val manager = ZoomViewManager(rn)
        val root = manager.createView(5, rn.themed(), null, null, null)
        host.addView(root)
        // The command array holds the same 5 given to createView, the item URIs, and 0. That 5 is
        // also the first field of every JsEvent the tests expect.
        manager.receiveCommand(root, "1", JavaOnlyArray.of(5, JavaOnlyArray.of(*items), 0))
        settle(100)
        return Triple(rn, root, manager)
    }

    /** The pager's page fragment with [tag]. */
    private fun page(activity: AppCompatActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag("TAG")!!.childFragmentManager.findFragmentByTag(tag)!!

    @Test
    fun createShowsOnePageOfTheRightKindPerItem() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val (rn, root) = create(activity, photo(tmp.root, "a.png"), file("b.gif"), file("c.mp4"))

        // One page per item, chosen by suffix; the image and GIF pages are shown.
        val pager = root.findViewById<ViewPager2>(R.id.view_pager)
        // createFragment builds fresh instances here, so this checks only the class chosen for
        // each position, not the pages on screen.
        val adapter = pager.adapter as FragmentListAdapter
        assertEquals(
            listOf(ZoomFragment::class.java, GifFragment::class.java, VideoFragment::class.java),
            (0 until adapter.itemCount).map { adapter.createFragment(it).javaClass },
        )
        // A page's view having a parent means it was attached inside the pager.
        assertNotNull(page(activity, "f0").view!!.parent)
        // Passing false jumps without a smooth scroll, so one settle is enough for page 1 to be
        // created.
        pager.setCurrentItem(1, false)
        settle(100)
        assertNotNull(page(activity, "f1").view!!.parent)
        root.findViewById<ImageView>(R.id.close).performClick()
        // Order counts: page 0 is reported when create shows it, page 1 after the jump, then the
        // close click.
        assertEquals(
            listOf("onPageChange" to "0", "onPageChange" to "1", "onClose" to "CLOSE").map { (name, message) -> JsEvent(5, name, mapOf("message" to message)) },
            rn.events,
        )
    }

    @Test
    @Config(shadows = [ShadowArguments::class, ShadowReactActivityDelegate::class])
    fun swipingOffTheVideoPageLeavesMainActivityPortrait() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Android applies the orientation the manifest declares; Robolectric leaves it unset.
        activity.requestedOrientation = activity.packageManager.getActivityInfo(activity.componentName, 0).screenOrientation
        // The video comes first, so it is the page shown at create; jumping to page 1 leaves it.
        val (_, root) = create(activity, file("c.mp4"), photo(tmp.root, "a.png"))

        root.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1, false)
        settle(100)

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Disconnects the app-wide ChatWidget instance, as the chat test classes do after each
        // test, so its state does not carry into later tests.
        ChatWidget.getInstance(activity).disconnect()
    }

    @Test
    fun swipingOffTheVideoKeepsTheOrientationAndClosingTheActivityReleasesItsPlayer() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val (_, root) = create(controller.get(), file("c.mp4"), photo(tmp.root, "a.png"))
        val player = root.findViewById<PlayerView>(R.id.player_view).player as ExoPlayer

        root.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1, false)
        settle(100)
        // A plain AppCompatActivity starts unspecified, and leaving the video page does not change
        // that.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().requestedOrientation)

        // The activity goes, releasing the player, and comes back with its fragments, as after a process restore.
        val state = Bundle()
        // The state is saved before destroy so it can be handed to a new activity below.
        controller.saveInstanceState(state).pause().stop().destroy()
        assertTrue(player.isReleased)
        // No assertion follows: the test fails here only if rebuilding the activity from the saved
        // fragments throws.
        Robolectric.buildActivity(AppCompatActivity::class.java).setup(state)
    }

    @Test
    fun reopeningThenDeletingLeavesOnePagerAndNoLayoutLoop() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val items = JavaOnlyArray.of(photo(tmp.root, "a.png"), photo(tmp.root, "b.png"))
        val (_, root, manager) = create(activity, photo(tmp.root, "a.png"), photo(tmp.root, "b.png"))
        // Sends create again to the same root with the same two photos, as when the viewer is
        // reopened.
        manager.receiveCommand(root, "1", JavaOnlyArray.of(5, items, 0))
        settle(100)
        // Exactly one ViewPagerFragment in the activity shows the second create replaced the pager
        // rather than adding another.
        assertEquals(listOf(ViewPagerFragment::class.java), activity.supportFragmentManager.fragments.map { it.javaClass })

        // Delete removes the pager, which lays the host out once; no layouts come after that.
        manager.receiveCommand(root, "2", JavaOnlyArray.of(5))
        settle(100)
        assertEquals(emptyList<Any>(), activity.supportFragmentManager.fragments)
        var layouts = 0
        // With frames paused, a view that kept asking for layout would fire this listener on each
        // frame settle runs; a count of zero means the tree is at rest.
        root.viewTreeObserver.addOnGlobalLayoutListener { layouts++ }
        settle(100)
        assertEquals(0, layouts)
    }

    @Test
    fun droppingTheViewerRemovesItsPagerAndReleasesTheVideoPlayer() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val (_, root, manager) = create(activity, file("c.mp4"))
        val player = root.findViewById<PlayerView>(R.id.player_view).player as ExoPlayer

        // React Native calls this when it unmounts the view.
        manager.onDropViewInstance(root)
        settle(100)
        assertEquals(emptyList<Any>(), activity.supportFragmentManager.fragments)
        assertTrue(player.isReleased)
    }

    @Test
    fun aPinchOnAnUnzoomedImageReachesItAndHoldsThePager() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val (_, root) = create(activity, photo(tmp.root, "a.png"), photo(tmp.root, "b.png"))
        val down = SystemClock.uptimeMillis()
        // Touches go in at the top of the viewer, as the window hands them on.
        fun touch(action: Int, fingers: Int) = root.dispatchTouchEvent(MotionEvent.obtain(down, down, action, fingers,
            Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(fingers) { MotionEvent.PointerCoords().apply { x = 100f + 50 * it; y = 100f } }, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))

        touch(MotionEvent.ACTION_DOWN, 1)
        // Pointer index 1 is packed into the action's upper bits, so this is the second finger
        // going down while the first stays.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        // Once two fingers are down on an unzoomed image, the pager stops taking swipes, so the
        // pinch is not read as a page change.
        assertFalse(root.findViewById<ViewPager2>(R.id.view_pager).isUserInputEnabled)
    }
}
