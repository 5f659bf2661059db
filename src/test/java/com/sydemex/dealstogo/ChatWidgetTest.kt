/*
 * Exercises ChatWidget's WebView side, starting with how launchChat loads the page with its
 * JavaScript bridge and sends the view event. It also checks that an HTTP 500 from the chat host
 * turns into a CHAT_ERROR broadcast. A second connect must tear down the first WebView and its
 * loading dialog, and links and the file chooser must work with no listener. The widget is
 * disconnected after each test, and the local HTTP server, when one was started, is stopped.
 */
package com.sydemex.dealstogo

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import chat.webview.ChatWidget
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatWidgetTest {
    /**
     * Only the failing-host test starts a server, so it stays null in the others.
     */
    private var server: HttpServer? = null

    @After
    fun stop() {
        ChatWidget.getInstance(app).disconnect()
        server?.stop(0)
    }

    @Test
    fun `the page is loaded with its bridge and the chat's view reaches it with its tags`() {
        // The second tag is 256 characters long; the tags check below shows it is not passed on.
        val (_, chat) = launchChat(reactContext(mainActivity()), "vip", "x".repeat(256))
        val web = shadowOf(chatWebView(chat))
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("<script src=\"http://127.0.0.1:8080/rtg/ig.js\">"))
        // The widget itself is the object the page's script sees under this name.
        assertSame(ChatWidget.getInstance(app), web.getJavascriptInterface("ChatBridge"))

        // Advances the looper's clock one second so the delayed trackView call runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val view = web.lastLoadedUrl
        assertTrue(view, view.startsWith("javascript:trackView({\"type\":\"chat\",\"name\":\"Chat\""))
        assertTrue(view, view.contains("\"tags\":\"SDK,vip\""))
    }

    @Test
    fun `a failing chat host is reported as a chat error`() {
        // Port 0 lets the system pick a free port; every /rtg request gets 500 with no body.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/rtg") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        main.setContentView(android.widget.FrameLayout(main))
        // Connects straight to the failing server rather than through launchChat.
        ChatWidget.getInstance(main).connectWebView(main, "http://127.0.0.1/", "acc", "http://127.0.0.1:${server!!.address.port}/rtg", "Bridge", "1")
        Robolectric.buildActivity(com.sydemex.dealstogo.chat.ChatActivity::class.java).setup()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        val deadline = System.currentTimeMillis() + 10_000
        // The reply comes over a real socket. So after the fake clock is advanced, the test waits
        // in real time for up to ten seconds, running the main looper every 20 ms so a posted
        // broadcast can go out.
        while (broadcasts(MainActivity.CHAT_ERROR).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }

        assertEquals("Chat Error: Internal Server Error, ErrorCode: 500",
            broadcasts(MainActivity.CHAT_ERROR).single().getStringExtra("errorMessage"))
    }

    @Test
    fun `a second connect while the page loads releases the first WebView and its loading dialog`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        main.setContentView(FrameLayout(main))
        val layout = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Loading is on for the first connect, so it shows a dialog.
        val widget = ChatWidget.getInstance(main).apply { setShowLoading(true) }
        fun connect() = widget.connectWebView(main, "http://127.0.0.1/", "acc", "http://127.0.0.1/chat", "Bridge", "1")
        connect()
        val first = layout.getChildAt(0) as WebView
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        // The first page is marked as loading when the second connect comes.
        shadowOf(first).webViewClient.onPageStarted(first, "http://127.0.0.1/", null)
        widget.setShowLoading(false)
        connect()

        // The first WebView is destroyed and removed, leaving one child, and the dialog it opened
        // is closed.
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertEquals(1, layout.childCount)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun `links and the file chooser work while no listener is set`() {
        val main = mainActivity()
        ChatWidget.getInstance(main).setListener(null)
        val page = (main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

        // Returning true means the WebView does not load the link itself; it is started as an
        // activity whose data is the URL.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://example.com/sofa"))
        assertEquals("https://example.com/sofa", shadowOf(main).nextStartedActivity.dataString)
        // The chooser still reports that it handled the request.
        assertTrue(shadowOf(page).webChromeClient.onShowFileChooser(page, ValueCallback<Array<Uri>> {}, null))
    }
}
