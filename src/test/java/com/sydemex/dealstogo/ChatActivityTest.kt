/*
 * Runs the chat screen against the app-wide ChatWidget. launchChat starts ChatActivity through
 * RTGChatModule, and the tests then drive the widget's callbacks. They read the app's recorded
 * broadcasts, the React context's emitted events, the shared preferences and the chat WebView's
 * last loaded URL. Each test disconnects the widget afterwards so nothing carries over.
 */
package com.sydemex.dealstogo

import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.JavaOnlyMap
import chat.webview.ChatWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.sydemex.dealstogo.chat.ChatActivity
import com.sydemex.dealstogo.chat.RTGChatModule

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    @After
    fun disconnect() = ChatWidget.getInstance(app).disconnect()

    @Test
    fun `a close from the page broadcasts close_chat, finishes the chat and reaches JS`() {
        val ctx = reactContext(mainActivity())
        // Registered before the close so the close_chat event can show up in the context's
        // recorded events.
        RTGChatModule(ctx).listenForChat()
        val (intent, chat) = launchChat(ctx, "vip")
        assertEquals(arrayListOf("vip"), intent.getStringArrayListExtra("chat_data"))

        // Calls what a close from the page would reach; idle then runs the main-looper work it
        // posts.
        ChatWidget.getInstance(app).onCloseChat()
        idle()

        assertTrue(chat.isFinishing)
        assertEquals("close_chat", broadcasts(MainActivity.CHAT_EVENT).single().getStringExtra("chatEventType"))
        assertEquals(listOf("CHAT_EVENT" to "close_chat"), ctx.events)
    }

    @Test
    fun `only a new non-blank chat id is broadcast and stored`() {
        val (_, chat) = launchChat(reactContext(mainActivity()))
        val prefs = app.getSharedPreferences("rtg_native_keys", Context.MODE_PRIVATE)
        val widget = ChatWidget.getInstance(app)

        // A blank id must be neither broadcast nor stored.
        widget.currentChatID("")
        chat.syncChatId()
        assertTrue(broadcasts(MainActivity.CHAT_ID_EVENT).isEmpty())
        assertFalse(prefs.contains("chat_id"))

        widget.currentChatID("42")
        // syncChatId runs twice with the same id, yet one broadcast is expected, so a repeated id
        // is not sent again.
        chat.syncChatId()
        chat.syncChatId()
        assertEquals(listOf("42"), broadcasts(MainActivity.CHAT_ID_EVENT).map { it.getStringExtra("chatId") })
        assertEquals("42", prefs.getString("chat_id", null))
    }

    @Test
    @Config(shadows = [ShadowReactActivityDelegate::class])
    fun `after the chat screen closes, cart changes reach the page again`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ctx = reactContext(main.get())
        // Main is paused and stopped, as when the chat screen covers it.
        main.pause().stop()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)).setup()
        val page = chatWebView(chat.get())
        // Marks the chat page as loaded, so later calls can run script in it.
        shadowOf(page).webViewClient.onPageFinished(page, "http://127.0.0.1/")

        ChatWidget.getInstance(app).onCloseChat()
        chat.pause().stop().destroy()
        // Main comes back only after the chat closed and was destroyed, and the cart call below
        // must still reach the page.
        main.restart().start().resume()
        RTGChatModule(ctx).addItem(JavaOnlyMap.of("name", "Sofa", "sku", "S1", "price", 500.0, "quantity", 1, "image", "s.png"), false, false, 500.0)
        idle()

        // The page got trackOrder with the total passed to addItem, 500.
        assertEquals("javascript:trackOrder({\"total\":500})", shadowOf(page).lastLoadedUrl)
    }
}
