/*
 * Shows a ChatWidget pane in an activity and reports chat events to the rest of the app as
 * broadcasts with fixed actions. Each onResume gets the widget, registers this activity as its
 * listener, shows the pane and starts tracking with the "chat_data" strings from the launching
 * intent. Permission and activity results are passed on to the widget so its file chooser can go
 * on or cancel. On back press or close, syncChatId stores the widget's chat id in private
 * preferences and broadcasts it only when it has changed.
 */
package com.sydemex.dealstogo.chat

import chat.webview.ChatWidget
import callback.ChatListener
import model.ChatType
import com.sydemex.dealstogo.R
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ChatActivity : AppCompatActivity(), ChatListener {

    /**
     * Receivers get one combined string, for example message "timeout" with code 5 gives "Chat
     * Error: timeout, ErrorCode: 5".
     */
    private fun sendErrorBroadcast(errorMessage: String, errorCode: String) {
        val intent = Intent().apply {
            action = "com.sydemex.dealstogo.broadcast.CHAT_ERROR"
            putExtra("errorMessage", "Chat Error: $errorMessage, ErrorCode: $errorCode")
        }
        sendBroadcast(intent)
    }

    /**
     * Null until the first onResume, or whenever getInstance returns null, and then every ?. call
     * on it is skipped.
     */
    private var chatManager: ChatWidget? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
    }

    override fun onResume() {
        // This runs on each resume, so the listener, showChatPane and startTracking repeat every
        // time the activity returns to the foreground.
        chatManager = ChatWidget.getInstance(this)?.apply {
            setListener(this@ChatActivity)
        }

        chatManager?.showChatPane(this, 0, 0)

        // With no extras or no "chat_data" list, tracking gets an empty array.
        val data = intent.extras?.getStringArrayList("chat_data")?.toTypedArray() ?: emptyArray()

        chatManager?.startTracking(
            ChatType.Chat,
            "Chat",
            null, null, null, null, null, null,
            data,
        )
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        chatManager?.handleActivityResult(requestCode, resultCode, intent)
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * The chat id is synced before super.onBackPressed finishes the activity.
     */
    override fun onBackPressed() {
        chatManager?.hideChatPane()
        syncChatId()
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One granted entry is enough to open the chooser, while an empty result, as from a
        // cancelled request, cancels it.
        if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
            chatManager?.openFileChooserNow()
        } else {
            chatManager?.cancelFileChooser()
        }
    }

    override fun onMinimise() {
        chatManager?.hideChatPane()
    }

    override fun onLoad() {
        // Handle chat loaded event if needed
    }

    override fun onConnected() {
        // Handle chat connected event if needed
    }

    /**
     * Unlike onCloseChat, this does not run syncChatId.
     */
    override fun onChatEndedBy(endedBy: String?) {
        // Broadcast the chat event
        val intent = Intent().apply {
            action = "com.sydemex.dealstogo.broadcast.CHAT_EVENT"
            putExtra("chatEventType", "end_chat")
        }
        sendBroadcast(intent)

        // Hide chat and finish activity
        chatManager?.hideChatPane()
        finish()
    }

    override fun onCloseChat() {
        // Broadcast the chat event
        val intent = Intent().apply {
            action = "com.sydemex.dealstogo.broadcast.CHAT_EVENT"
            putExtra("chatEventType", "close_chat")
        }
        sendBroadcast(intent)

        // Sync chat ID before closing
        syncChatId()

        chatManager?.hideChatPane()
        finish()
    }

    override fun onChatVisible() {
        // Handle chat visible event if needed
    }

    override fun onViewProduct(productId: String?, skuId: String?) {
        // Handle product view event if needed
    }

    override fun onChatAvailable() {
        // Handle chat available event if needed
    }

    override fun onDisconnected() {
        // Handle chat disconnected event if needed
    }

    override fun onChatUnavailable() {
        // Handle chat unavailable event if needed
    }

    override fun onAddToBasket(productId: String?, skuId: String?) {
    }

    /**
     * Camera permission is requested with code 100 only when it is not yet granted, and the answer
     * comes back through onRequestPermissionsResult.
     */
    override fun setCameraBlocked(blocked: Boolean) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
        }
    }

    override fun onNotification(
        message: String?,
        proactive: Boolean,
        userName: String?,
        imageUrl: String?
    ) {
    }

    override fun onError(
        message: String?,
        code: Int
    ) {
        // A null message becomes the text "null".
        sendErrorBroadcast(message.toString(), code.toString())
    }

    override fun onUnreadCount(count: Int) {
    }

    override fun shouldShare(url: String?): Boolean {
        return false
    }

    fun syncChatId() {
        // The default "" means the first non-empty id always counts as changed, and a null or
        // empty id from the widget leaves the stored value as it is.
        val prefs = getSharedPreferences("rtg_native_keys", Context.MODE_PRIVATE)
        val oldChatId = prefs.getString("chat_id", "")
        val newChatId = chatManager?.getChatId()

        if (!newChatId.isNullOrEmpty() && newChatId != oldChatId) {
            val intent = Intent().apply {
                action = "com.sydemex.dealstogo.broadcast.CHAT_ID_EVENT"
                putExtra("chatId", newChatId)
            }
            sendBroadcast(intent)

            prefs.edit().putString("chat_id", newChatId).apply()
        }
    }
}
