package com.cytezo

import android.app.Application
import android.os.Looper
import com.calbedex.android_sdk.db.CytezoDatabase
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import core.AppHolder
import core.Region
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import storiesserver.StoriesServer
import java.time.Duration
import javax.net.ssl.HttpsURLConnection


/** A bridge context as React Native hands it to modules and views; it keeps the events sent to JS. */
class RecordingReactContext(app: Application) : BridgeReactContext(app) {
    val events = mutableListOf<Triple<Int, String, WritableMap?>>()

    private val emitter = object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
            events += Triple(targetTag, eventName, event)
        }

        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
    }

    /**
     * Every JS module request gets the recording emitter, so events sent through any module land
     * in events.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

    /**
     * Runs the work at once on the calling thread, so tests need no React queues.
     */
    override fun runOnUiQueueThread(runnable: Runnable) = runnable.run()

    override fun runOnNativeModulesQueueThread(runnable: Runnable) = runnable.run()
}

/** No SDK and no database left from an earlier test. */
fun resetSdk() {
    // Clears the singleton so the next initialize does not reuse an earlier SDK.
    AppHolder.instance = null
    // The database singleton is private. Reflection closes and clears it so the next test opens a
    // new database.
    val database = CytezoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (database.get(null) as CytezoDatabase?)?.close()
    database.set(null, null)
}

/** A fresh SDK for each test, pointed at [serverUrl]. */
fun initSdk(app: Application, serverUrl: String = "https://127.0.0.1:9/") {
    resetSdk()
    // The server setting is a system property, so it stays set for later tests until changed
    // again.
    System.setProperty(AppHolder.SERVER_URL_PROPERTY, serverUrl)
    AppHolder.initialize(app, "test-key", "acc1", Region.EU)
}

/** Runs the main looper until [done] holds; work on other threads gets up to 10 s. */
fun waitUntil(done: () -> Boolean) {
    // 10 000 ms of wall-clock time. Each pass advances the looper's own clock by only 20 ms.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // Gives background threads real time to finish between looper passes.
        Thread.sleep(10)
    }
}

/** An API story as the server sends it. */
fun apiStory(id: Long, handle: String): JSONObject = JSONObject().put("id", id).put("handle", handle).put("name", "Story $id")

/**
 * Runs [test] with the stories server stand-in serving widget 7 of account "acc1" (stories 101
 * "first" and 102 "second"), trusted by this run and named by the SDK's server setting.
 */
fun withStoriesServer(test: (StoriesServer) -> Unit) {
    val server = StoriesServer().start()
    try {
        // Every HttpsURLConnection opened after this uses the server's client context, so its
        // certificate is accepted.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext.socketFactory)
        System.setProperty(AppHolder.SERVER_URL_PROPERTY, server.url)
        // Default widget 7 with stories 101 "first" and 102 "second"; a test may replace it.
        server.putWidget("acc1", 7L, "Deals", listOf(apiStory(101L, "first"), apiStory(102L, "second")))
        test(server)
    } finally {
        // Stopped even when the test fails.
        server.stop()
    }
}
