package com.lanbetor.zoom

import android.content.pm.ActivityInfo
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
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

    private fun file(name: String) = File(tmp.root, name).apply { writeBytes(ByteArray(8)) }.toURI().toString()

    /** A ZoomViewManager view in [activity] that got React Native's create command for [items]. */
    private fun create(activity: AppCompatActivity, vararg items: String): Pair<RecordingReactContext, FrameLayout> {
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val rn = RecordingReactContext(activity)
        val manager = ZoomViewManager(rn)
        val root = manager.createView(5, rn.themed(), null, null, null)
        host.addView(root)
        manager.receiveCommand(root, "1", JavaOnlyArray.of(5, JavaOnlyArray.of(*items), 0))
        settle(100)
        return rn to root
    }

    @Test
    fun createShowsOnePageOfTheRightKindPerItem() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val (rn, root) = create(activity, photo(tmp.root, "a.png"), file("b.gif"), file("c.mp4"))

        // One page per item, chosen by suffix; the image and GIF pages are shown.
        val pager = root.findViewById<ViewPager2>(R.id.view_pager)
        val adapter = pager.adapter as FragmentListAdapter
        assertEquals(
            listOf(ZoomFragment::class.java, GifFragment::class.java, VideoFragment::class.java),
            (0 until adapter.itemCount).map { adapter.createFragment(it).javaClass },
        )
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("f0")!!.view!!.parent)
        pager.setCurrentItem(1, false)
        settle(100)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("f1")!!.view!!.parent)
        root.findViewById<ImageView>(R.id.close).performClick()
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
        val (_, root) = create(activity, file("c.mp4"), photo(tmp.root, "a.png"))

        root.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1, false)
        settle(100)

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        ChatWidget.getInstance(activity).disconnect()
    }
}
