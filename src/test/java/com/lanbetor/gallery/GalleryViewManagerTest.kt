/*
 * Robolectric tests for GalleryViewManager that drive the Compose gallery through its semantics
 * tree and real MotionEvents. Each test creates a view with tag 7 or 8 through a
 * RecordingReactContext's themed context, sets photo URLs and other props, attaches it to the
 * activity's FrameLayout and calls settle so coroutines and frames run. Assertions read the
 * recorded JS events, the texts and actions in the semantics tree, the latest dialog shown, and
 * the activity started for sharing.
 */
package com.lanbetor.gallery

import android.content.Intent
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.facebook.react.bridge.JavaOnlyArray
import com.lanbetor.ShadowArguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class GalleryViewManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun twoItemsMakeTwoPagesAndATapOpensTheFullScreenGallery() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val rn = RecordingReactContext(activity)
        val manager = GalleryViewManager()
        val view = manager.createView(7, rn.themed(), null, null, null)
        // Values are set before the view is attached, so the gallery must pick them up on attach.
        manager.setValues(view, JavaOnlyArray.of(photo(tmp.root, "a.png"), photo(tmp.root, "b.png")))
        host.addView(view, FrameLayout.LayoutParams(900, 1200))
        settle()

        // Paging right twice goes through both items and back to the first.
        val root = composeRoot(view)!!
        // With two items, paging right from 0 goes to 1 and then wraps to 0; together with the
        // first page's event this gives "0", "1", "0".
        repeat(2) {
            val nodes = root.semanticsOwner.unmergedRootSemanticsNode.all()
            val pager = nodes.firstOrNull { SemanticsActions.PageRight in it.config } ?: error("no pager in ${nodes.map { it.config }}")
            // Invokes the pager's accessibility action directly instead of swiping.
            pager.config[SemanticsActions.PageRight].action!!.invoke()
            settle()
        }
        val viewed = rn.events.filter { it.name == "onImageViewed" }
        assertEquals(listOf("0", "1", "0"), viewed.map { it.body["index"] })
        assertTrue(viewed.all { it.target == 7 })

        // A single tap on the page opens the full-screen dialog on that item.
        val down = SystemClock.uptimeMillis()
        // A down then an up at (450, 150), inside the 900-wide page; the handled flags appear only
        // in the assertion message, to help diagnose failures.
        val handled = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).map { action ->
            val pointer = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_FINGER }
            val at = MotionEvent.PointerCoords().apply { x = 450f; y = 150f; pressure = 1f; size = 1f }
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, arrayOf(pointer), arrayOf(at),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)).also { settle(50) }
        }
        // The tap counts as a single tap only after the double-tap timeout, so real time (6 × 100
        // ms of sleep) and fake looper time both have to pass.
        repeat(6) { Thread.sleep(100); settle(100) } // past the double-tap timeout
        assertEquals("$handled ${rn.events}", JsEvent(7, "onImageZoomed", mapOf("index" to "0")), rn.events.lastOrNull { it.name == "onImageZoomed" })
        // The full-screen gallery is a dialog, found through Robolectric's record of the latest
        // dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val texts = composeRoot(dialog.window!!.decorView)!!.semanticsOwner.unmergedRootSemanticsNode.all()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        assertTrue(texts.toString(), "IMAGE GALLERY" in texts)

        // Paging left from the first item reaches the last one.
        composeRoot(dialog.window!!.decorView)!!.semanticsOwner.unmergedRootSemanticsNode.all()
            .first { SemanticsActions.PageLeft in it.config }.config[SemanticsActions.PageLeft].action!!.invoke()
        settle()
        assertEquals("1", rn.events.last { it.name == "onImageViewed" }.body["index"])
    }

    @Test
    fun propsSetAfterTheDataShowAtOnce() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val rn = RecordingReactContext(activity)
        val manager = GalleryViewManager()
        val view = manager.createView(7, rn.themed(), null, null, null)
        manager.setValues(view, JavaOnlyArray.of(photo(tmp.root, "a.png")))
        host.addView(view, FrameLayout.LayoutParams(900, 1200))
        settle()

        // These props arrive after the first settle, so the view has to update while it is already
        // showing.
        manager.setPromoText(view, "sale")
        manager.setShareUrl(view, "https://example.com/item/1")
        settle()
        assertTrue(texts(view).toString(), "SALE" in texts(view))
        val nodes = composeRoot(view)!!.semanticsOwner.unmergedRootSemanticsNode.all()
        // Picks the node whose content descriptions include exactly "share" and clicks it.
        nodes.first { "share" in it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The started intent carries the share intent as its EXTRA_INTENT extra, and the URL is in
        // that inner intent's EXTRA_TEXT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://example.com/item/1", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun eachGalleryReportsOnItselfEvenWhenMadeWithoutAnActivity() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val rn = RecordingReactContext(activity)
        val manager = GalleryViewManager()
        val first = manager.createView(7, rn.themed(), null, null, null)
        // After onHostDestroy the context has no current activity, so the second view is created
        // without one.
        rn.onHostDestroy() // no current activity
        val second = manager.createView(8, rn.themed(), null, null, null)
        listOf(first, second).forEach { host.addView(it, FrameLayout.LayoutParams(900, 600)) }
        settle()

        // Both views still send events under their own tags.
        assertEquals(setOf(7, 8), rn.events.map { it.target }.toSet())
    }
}
