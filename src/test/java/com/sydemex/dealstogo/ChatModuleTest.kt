/*
 * Calls RTGChatModule's cart and status methods and checks what lands on the app-wide ChatWidget.
 * It reads the basket's items and order info, and the answers given to promises. The widget is
 * reset and disconnected after each test, since its basket and status live on the shared instance.
 */
package com.sydemex.dealstogo

import chat.webview.ChatWidget
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.sydemex.dealstogo.chat.RTGChatModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatModuleTest {
    /**
     * A getter, so each use asks getInstance again.
     */
    private val widget get() = ChatWidget.getInstance(app)

    @After
    fun disconnect() {
        widget.reset()
        widget.disconnect()
    }

    @Test
    fun `cart calls reach the widget's basket`() {
        val module = RTGChatModule(reactContext(mainActivity()))
        val sofa = JavaOnlyMap.of("name", "Sofa", "sku", "S1", "price", 500.0, "quantity", 2, "image", "s.png")
        // The last argument is the cart total after the call: 500 × 2 = 1000, then 1080 with the
        // 80 plan, then 1130 with the 50 delivery.
        module.addItem(sofa, false, false, 1000.0)
        // The first flag makes this a warranty line for S1, with quantity 1 though none is given.
        module.addItem(JavaOnlyMap.of("name", "Plan", "sku", "S1", "price", 80.0, "warrantyEnabled", true), true, false, 1080.0)
        // The second flag makes a service line keyed by its type.
        module.addItem(JavaOnlyMap.of("type", "delivery", "price", 50.0, "quantity", 1), false, true, 1130.0)

        val order = widget.basket.orderInfo
        // The order total is the last total passed, 1130.
        assertEquals(1130.0, order.getDouble("total"), 0.0)
        val lines = (0 until 3).map { order.getJSONArray("items").getJSONObject(it) }
        assertEquals(listOf("product:S1:2", "warranty:S1:1", "service:delivery:1"),
            lines.map { "${it.getString("type")}:${it.getString("sku")}:${it.getInt("quantity")}" })

        // Removing S1 drops both its product and warranty lines, leaving only the delivery
        // service; 50.0 is the new total.
        module.removeItem("S1", 50.0)
        assertEquals(listOf("service:delivery"), widget.basket.items.keys.toList())
    }

    @Test
    fun `plain cart items without a quantity or with a null price are skipped`() {
        val module = RTGChatModule(reactContext(mainActivity()))
        // This line has no quantity, and the update below has a null price; neither must reach the
        // basket.
        module.addItem(JavaOnlyMap.of("name", "Sofa", "sku", "S1", "price", 500.0, "image", "s.png"), false, false, 500.0)
        module.updateItem(JavaOnlyMap.of("name", "Sofa", "sku", "S1", "price", null, "quantity", 1), false, false, 500.0)

        assertTrue(widget.basket.items.isEmpty())
    }

    @Test
    fun `isAvailable and isConnected answer what the chat page reported`() {
        val module = RTGChatModule(reactContext(mainActivity()))
        val answers = mutableListOf<Any?>()
        // Each promise appends its resolved value, or "rejected" if rejected, so answers keeps the
        // replies in order.
        fun promise() = PromiseImpl({ answers += it[0] }, { answers += "rejected" })

        widget.onChatAvailable()
        widget.onConnected()
        module.isAvailable(promise())
        module.isConnected(promise())
        widget.onDisconnectedToChat()
        module.isConnected(promise())

        // isConnected turns false after the disconnect callback.
        assertEquals(listOf(true, true, false), answers)
    }

    @Test
    fun `with no current activity isAvailable and isConnected answer false`() {
        // The context never gets onHostResume, so it has no current activity.
        val module = RTGChatModule(RecordingContext(app))
        val answers = mutableListOf<Any?>()
        module.isAvailable(PromiseImpl({ answers += it[0] }, { answers += "rejected" }))
        module.isConnected(PromiseImpl({ answers += it[0] }, { answers += "rejected" }))

        assertEquals(listOf(false, false), answers)
    }
}
