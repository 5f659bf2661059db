package com.lanbetor.gallery

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration


/**
 * Unlike the bridge map, the body is a plain map, so events can be compared with equals.
 */
data class JsEvent(val target: Int, val name: String, val body: Map<String, Any?>)

/** The bridge context of a running app: [activity] is current, and events sent to JS are recorded. */
class RecordingReactContext(val activity: Activity) : BridgeReactContext(activity.application) {
    val events = mutableListOf<JsEvent>()

    init { onHostResume(activity) }

    /**
     * A proxy stands in for any JS interface; only receiveEvent is recorded, and every other
     * method does nothing and returns null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "receiveEvent") {
                events += JsEvent(args[0] as Int, args[1] as String, (args[2] as ReadableMap).toHashMap())
            }
            null
        } as T

    // No UIManagerModule without a catalyst instance.
    override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? = null

    /** A view's context, as the root view hands it to view managers; native-module work runs inline. */
    fun themed() = object : ThemedReactContext(this, activity) {
        // The work runs on the calling thread, so its effects are visible right after the call.
        override fun runOnNativeModulesQueueThread(runnable: Runnable) = runnable.run()
    }
}

/** Runs the main looper frame by frame for [ms] of fake time, after letting real-time coroutine delays pass. */
fun settle(ms: Long = 1000) {
    Thread.sleep(50)
    // 16 ms steps, ms / 16 + 1 of them: the default 1000 gives 63 frames (1008 ms), and 100 gives
    // 7 frames (112 ms).
    repeat((ms / 16 + 1).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
}

/** A small PNG under a "photos" folder, so the managers keep its URL as it is. */
fun photo(dir: File, name: String): String {
    // Creates the "photos" folder if it is missing.
    val file = File(dir, "photos/$name").apply { parentFile!!.mkdirs() }
    // A 3×2 PNG is enough for a real decodable image.
    file.outputStream().use { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.toURI().toString().replace("file:/", "file:///")
}

/**
 * Depth-first search; the first Compose root found wins.
 */
fun composeRoot(view: View): ViewRootForTest? = when (view) {
    is ViewRootForTest -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
    else -> null
}

/**
 * The node followed by all its descendants, parents before children.
 */
fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

/** The texts a Compose view shows. */
fun texts(view: View) = composeRoot(view)!!.semanticsOwner.unmergedRootSemanticsNode.all()
    .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
