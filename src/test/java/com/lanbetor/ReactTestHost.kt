package com.lanbetor

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** `Arguments.createMap()` builds a native map; on the JVM the Java-only map stands in for it (used by every area's tests). */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        /**
         * JvmStatic gives a static method with the same signature as Arguments.createMap, which is
         * what the shadow has to match.
         */
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/** One event as JS would receive it through RCTEventEmitter. */
data class JsEvent(val viewId: Int, val name: String, val body: ReadableMap?)

/**
 * A bridge context without a JS runtime: getJSModule hands out an RCTEventEmitter that records the
 * events, and a resumed activity is the current activity dialogs are shown on.
 */
class ReactTestHost(app: Application = RuntimeEnvironment.getApplication()) : BridgeReactContext(app) {
    /**
     * Events are kept in the order they were sent.
     */
    val events = mutableListOf<JsEvent>()
    /**
     * setup() takes the activity through create, start and resume.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // As in a ReactRootView, views get the activity (and its theme) as their base context.
    val themed = ThemedReactContext(this, activity)

    private val emitter =
        object : RCTEventEmitter {
            override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
                events += JsEvent(targetTag, eventName, event)
            }

            override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
        }

    init {
        // This runs after the activity property above is set; moving that property below this
        // block would pass null.
        onHostResume(activity)
    }

    /**
     * Every JS module request gets the emitter; only RCTEventEmitter can be cast.
     */
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)!!
}
