package com.sydemex.dealstogo

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import callback.ChatListener
import chat.webview.ChatWidget
import chatcart.CartItem
import chatcart.ServiceItem
import chatcart.WarrantyItem
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.sydemex.dealstogo.chat.ChatActivity
import java.math.BigDecimal
import model.Basket
import model.BasketItem
import model.ChatType

/**
 * The React Native screen. It shows the splash until JS hides it, keeps the chat widget connected
 * in the background and carries out RTGChatModule's calls on the widget (tracking, basket, chat
 * screen). Module calls arrive on React Native's native-modules thread.
 */
class MainActivity : ReactActivity(), ChatListener {
    private var splash: Dialog? = null
    private var reactContext: ReactApplicationContext? = null
    private var chatOpen = false
    private var chatConnected = false

    /** Hands ChatActivity's broadcasts on to JS as device events named after the broadcast. */
    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // First non-null of the three extras: event type, then error message, then chat id.
            val value = intent.getStringExtra("chatEventType") ?: intent.getStringExtra("errorMessage") ?: intent.getStringExtra("chatId")
            // The event name is the action's last segment, e.g. CHAT_EVENT; the filter admits only
            // actions, so the !! holds.
            reactContext?.emitDeviceEvent(intent.action!!.substringAfterLast('.'), value)
        }
    }

    override fun getMainComponentName(): String = "DealsToGo"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The splash stays until JS calls dismissSplash.
        showSplash()
    }

    /**
     * Connects the chat on the first resume. ChatActivity takes the widget's only listener slot and
     * its WebView, so both are taken back here: connectChat moves a loaded WebView into this layout.
     */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, which also takes the listener slot and WebView back after
        // ChatActivity.
        connectChat()
    }

    override fun onDestroy() {
        // Only registered once setReactContext ran; unregistering a receiver never registered
        // throws IllegalArgumentException.
        if (reactContext != null) unregisterReceiver(chatReceiver)
        ChatWidget.getInstance(this).disconnect()
        super.onDestroy()
    }

    /** singleTask: a return to the app (PayPal's return URL) arrives here, and modules read it from intent on resume. */
    override fun onNewIntent(intent: Intent) {
        // Without setIntent, getIntent would keep returning the launch intent, and modules would
        // miss the return URL.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    fun showSplash() {
        splash = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(R.layout.splash_screen)
            // Not cancelable, so Back cannot remove it before JS does.
            setCancelable(false)
            show()
        }
    }

    /**
     * Called from the native-modules thread; a dialog must be touched on the UI thread.
     */
    fun dismissSplash() = runOnUiThread {
        splash?.dismiss()
        splash = null
    }

    /** Loads the chat page hidden (no loading dialog) so availability is known before chat opens. */
    fun connectChat() {
        ChatWidget.getInstance(this).apply {
            setListener(this@MainActivity)
            setShowLoading(false)
            connectWebView(this@MainActivity, getString(R.string.chat_base_url), getString(R.string.chat_account),
                getString(R.string.chat_script_host), getString(R.string.chat_bridge_name), getString(R.string.chat_subsite_id))
        }
    }

    fun setReactContext(context: ReactApplicationContext) {
        // Registers once; later calls only swap the context the receiver emits on.
        if (reactContext == null) {
            val filter = IntentFilter().apply { listOf(CHAT_EVENT, CHAT_ERROR, CHAT_ID_EVENT).forEach(::addAction) }
            // The flag form exists from API 33; not exported, so other apps cannot send these
            // actions here.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(chatReceiver, filter, RECEIVER_NOT_EXPORTED)
            else registerReceiver(chatReceiver, filter)
        }
        reactContext = context
    }

    fun startChatActivity(context: ReactApplicationContext, data: ReadableArray) {
        // Null entries are dropped and the rest sent as text; the extra requires an ArrayList.
        val chatData = ArrayList(data.toArrayList().mapNotNull { it?.toString() })
        startActivity(Intent(this, ChatActivity::class.java).putStringArrayListExtra("chat_data", chatData))
    }

    /** pageType picks the view's type by name ("product", "Product", ...); the url goes with the view. */
    fun trackPageView(pageUrl: String, pageType: String, data: ReadableArray) {
        // Matches enum name or value with case ignored, so "product" and "Product" agree; no match
        // gives ChatType.Other.
        val type = ChatType.values().firstOrNull { it.name.equals(pageType, true) || it.value.equals(pageType, true) } ?: ChatType.Other
        val tags = data.toArrayList().mapNotNull { it?.toString() }.toTypedArray()
        ChatWidget.getInstance(this).startTracking(type, pageType, null, null, null, null, null, hashMapOf<String, Any>("url" to pageUrl), tags)
    }

    fun addItem(item: CartItem, total: Double) = changeBasket(total) {
        // BigDecimal.valueOf uses the double's shortest decimal form, so 19.99 stays 19.99, not
        // its binary expansion.
        it.putItem(BasketItem(PRODUCT, item.sku, item.name, BigDecimal.valueOf(item.price), item.quantity, item.image))
    }

    fun addCartItemDetails(item: CartItem, total: Double) = addItem(item, total)

    fun addOtherItem(item: WarrantyItem, total: Double) = changeBasket(total) {
        // Turning the warranty off removes its line by sku instead of adding one.
        if (item.warrantyEnabled) it.putItem(BasketItem(WARRANTY, item.sku, item.name, BigDecimal.valueOf(item.price), item.quantity, null))
        else it.removeItem(WARRANTY, item.sku)
    }

    fun addShippingItem(item: ServiceItem, total: Double) = changeBasket(total) {
        // Service lines use the type as both sku and name.
        it.putItem(BasketItem(SERVICE, item.type, item.type, BigDecimal.valueOf(item.price), item.quantity, null))
    }

    /** JS removeItem: the sku's lines (with its warranty) go and the cart total is updated. */
    fun updateCartTotal(sku: String, total: Double) = changeBasket(total) { it.removeItem(null, sku) }

    fun resetCart() = ChatWidget.getInstance(this).reset()

    /** Sends the order-confirmed view; the basket is marked complete so it is no longer synced. */
    fun trackOrderConfirmed(orderId: String, total: Double) {
        val widget = ChatWidget.getInstance(this)
        widget.basket.beginOrder(orderId, CURRENCY, BigDecimal.valueOf(total), true, null)
        widget.startTracking(ChatType.OrderConfirmed, "Order Confirmed", orderId, null, BigDecimal.valueOf(total), CURRENCY, null, null, null)
    }

    fun getChatOpen(): Boolean = chatOpen

    fun getChatConnected(): Boolean = chatConnected

    /** Applies a change and the new total, then sends the basket; an emptied basket is reset. */
    private fun changeBasket(total: Double, change: (Basket) -> Unit) {
        val widget = ChatWidget.getInstance(this)
        change(widget.basket)
        widget.basket.setTotal(BigDecimal.valueOf(total))
        if (widget.basket.hasItems()) widget.syncBasket() else widget.reset()
    }

    override fun onChatAvailable() {
        // chatOpen tracks chat availability, not whether ChatActivity is showing.
        chatOpen = true
    }

    override fun onChatUnavailable() {
        chatOpen = false
    }

    override fun onConnected() {
        chatConnected = true
    }

    override fun onDisconnected() {
        chatConnected = false
    }

    companion object {
        /**
         * The actions ChatActivity broadcasts; the device event names are their last segments.
         */
        const val CHAT_EVENT = "com.sydemex.dealstogo.broadcast.CHAT_EVENT"
        const val CHAT_ERROR = "com.sydemex.dealstogo.broadcast.CHAT_ERROR"
        const val CHAT_ID_EVENT = "com.sydemex.dealstogo.broadcast.CHAT_ID_EVENT"
        /**
         * Every amount sent to the widget is in this currency.
         */
        private const val CURRENCY = "USD"
        private const val PRODUCT = "product"
        private const val WARRANTY = "warranty"
        private const val SERVICE = "service"
    }
}
