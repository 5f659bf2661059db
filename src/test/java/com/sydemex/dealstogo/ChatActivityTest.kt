package com.sydemex.dealstogo

import android.content.Context
import chat.webview.ChatWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.sydemex.dealstogo.chat.RTGChatModule

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    @After
    fun disconnect() = ChatWidget.getInstance(app).disconnect()

    @Test
    fun `a close from the page broadcasts close_chat, finishes the chat and reaches JS`() {
        val ctx = reactContext(mainActivity())
        RTGChatModule(ctx).listenForChat()
        val (intent, chat) = launchChat(ctx, "vip")
        assertEquals(arrayListOf("vip"), intent.getStringArrayListExtra("chat_data"))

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

        widget.currentChatID("")
        chat.syncChatId()
        assertTrue(broadcasts(MainActivity.CHAT_ID_EVENT).isEmpty())
        assertFalse(prefs.contains("chat_id"))

        widget.currentChatID("42")
        chat.syncChatId()
        chat.syncChatId()
        assertEquals(listOf("42"), broadcasts(MainActivity.CHAT_ID_EVENT).map { it.getStringExtra("chatId") })
        assertEquals("42", prefs.getString("chat_id", null))
    }
}
