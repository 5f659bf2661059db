package com.sydemex.dealstogo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.sydemex.dealstogo.chat.ChatActivity
import com.sydemex.dealstogo.chat.RTGChatModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/** A React context as the bridge gives modules, recording what would be emitted to JS. */
class RecordingContext(app: Application) : BridgeReactContext(app) {
    /**
     * The events are kept in the order they were emitted, as (name, data) pairs.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    override fun emitDeviceEvent(eventName: String, data: Any?) {
        events += eventName to data
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * idle runs only tasks that are already due; delayed posts need idleFor.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * MainActivity's React lifecycle needs the JS runtime, so it is built without it: a plain layout
 * stands for the React root view, and connectChat is what its onResume calls.
 */
fun mainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).get().apply {
    // connectChat adds its WebView to the content view's first child, so a layout must be there
    // first; chatWebView looks it up by that path.
    setContentView(FrameLayout(this))
    connectChat()
}

/** Context whose current activity is main, as React Native sets it. */
fun reactContext(main: MainActivity) = RecordingContext(app).apply { onHostResume(main) }

/** Opens the chat through RTGChatModule.launchChat and starts the activity it asked for. */
fun launchChat(ctx: RecordingContext, vararg tags: String): Pair<Intent, ChatActivity> {
    RTGChatModule(ctx).launchChat(JavaOnlyArray.of(*tags))
    // nextStartedActivity removes the intent from the queue, so a second call gives the next one
    // or null.
    val intent = shadowOf(ctx.currentActivity).nextStartedActivity
    return intent to Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
}

/**
 * The path is content → the activity's layout → the WebView at index 0.
 */
fun chatWebView(chat: ChatActivity): WebView =
    (chat.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/**
 * This covers every broadcast the app has sent in this test, filtered by action.
 */
fun broadcasts(action: String): List<Intent> = shadowOf(app).broadcastIntents.filter { it.action == action }

/**
 * React Native's root view needs the JS runtime, so loadApp shows a plain layout in its place; the
 * rest of MainActivity's lifecycle runs as it is (React's host calls find no instance to pass to).
 */
@Implements(ReactActivityDelegate::class)
class ShadowReactActivityDelegate {
    @RealObject private lateinit var delegate: ReactActivityDelegate

    @Implementation
    protected fun loadApp(appKey: String?) {
        // mActivity is a private field of ReactActivityDelegate, so it is read by reflection.
        val activity = ReflectionHelpers.getField<Activity>(delegate, "mActivity")
        activity.setContentView(FrameLayout(activity))
    }
}
