package com.sydemex.dealstogo.chat

import chatcart.CartItem
import chatcart.ServiceItem
import chatcart.WarrantyItem
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.sydemex.dealstogo.MainActivity

class RTGChatModule(private var context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "RTGChatModule"

    @ReactMethod
    fun addListener(eventName: String?) {
        // No need to implement.
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
        // No need to implement.
    }

    /**
     * Every call but isAvailable and isConnected casts the current activity to MainActivity; a null
     * or different activity throws ClassCastException or NullPointerException.
     */
    @ReactMethod
    fun listenForChat() {
        (context.currentActivity as MainActivity).setReactContext(context)
    }

    @ReactMethod
    fun launchChat(data: ReadableArray) {
        (context.currentActivity as MainActivity).startChatActivity(context, data)
    }

    @ReactMethod
    fun setChatView(pageUrl: String, pageType: String, data: ReadableArray) {
        (context.currentActivity as MainActivity).trackPageView(pageUrl, pageType, data)
    }

    /**
     * Only the presence of "price" is checked here; a plain cart item with a null price or a
     * missing or null quantity is skipped.
     */
    @ReactMethod
    fun updateItem(data: ReadableMap, isWarranty: Boolean, isShipping: Boolean, total: Double) {
        // Guard clause: nothing to do without a price
        if (!data.hasKey("price")) {
            return
        }

        // Warranty takes precedence when both flags are set, because handleShippingOrWarranty
        // tests isWarranty first.
        if (isWarranty || isShipping) {
            handleShippingOrWarranty(data, isWarranty, total)
        } else {
            // Missing text fields fall back to "", but "quantity" has no default on this path,
            // unlike warranty items.
            if (lacksPriceOrQuantity(data)) {
                return
            }
            val cartItem = CartItem(
                name = data.getString("name") ?: "",
                sku = data.getString("sku") ?: "",
                price = data.getDouble("price"),
                quantity = data.getInt("quantity"),
                image = data.getString("image") ?: ""
            )
            (context.currentActivity as MainActivity).addCartItemDetails(cartItem, total)
        }
    }

    // Plain cart and shipping items need a non-null price and quantity; React Native's map throws
    // on isNull for an absent key, so "quantity" is checked with hasKey first.
    private fun lacksPriceOrQuantity(data: ReadableMap) =
        data.isNull("price") || !data.hasKey("quantity") || data.isNull("quantity")

    // Helper function to handle shipping or warranty
    private fun handleShippingOrWarranty(data: ReadableMap, isWarranty: Boolean, total: Double) {
        if (isWarranty) {
            // Warranty quantity defaults to 1 when absent or null, e.g. a warranty with no
            // quantity is added as one unit.
            val quantity = if (data.hasKey("quantity") && !data.isNull("quantity")) {
                data.getInt("quantity")  // Use the provided quantity if it exists
            } else {
                1  // Default to 1 if quantity is null or not present
            }

            // Both the warranty flag and the price must be non-null, or the item is dropped
            // without notice.
            if (!data.hasKey("warrantyEnabled") || data.isNull("warrantyEnabled") || data.isNull("price")) {
                return  // Exit the function if required data is null
            }
            val warrantyItem = WarrantyItem(
                name = data.getString("name") ?: "",
                sku = data.getString("sku") ?: "",
                price = data.getDouble("price"),
                quantity = quantity,  // Use the extracted or default quantity
                warrantyEnabled = data.getBoolean("warrantyEnabled")
            )
            (context.currentActivity as MainActivity).addOtherItem(warrantyItem, total)
        } else {
            // Shipping needs both price and quantity non-null; otherwise the item is silently
            // skipped.
            if (lacksPriceOrQuantity(data)) {
                return  // Exit the function if required data is null
            }
            val serviceItem = ServiceItem(
                type = data.getString("type") ?: "",
                price = data.getDouble("price"),
                quantity = data.getInt("quantity")
            )
            (context.currentActivity as MainActivity).addShippingItem(serviceItem, total)
        }
    }

    /**
     * Same validation as updateItem; only the final MainActivity call differs for plain cart
     * items.
     */
    @ReactMethod
    fun addItem(data: ReadableMap, isWarranty: Boolean, isShipping: Boolean, total: Double) {
        // Guard clause: nothing to do without a price
        if (!data.hasKey("price")) {
            return
        }

        if (isWarranty || isShipping) {
            handleShippingOrWarranty(data, isWarranty, total)
        } else {
            if (lacksPriceOrQuantity(data)) {
                return
            }
            val cartItem = CartItem(
                name = data.getString("name") ?: "",
                sku = data.getString("sku") ?: "",
                price = data.getDouble("price"),
                quantity = data.getInt("quantity"),
                image = data.getString("image") ?: ""
            )
            (context.currentActivity as MainActivity).addItem(cartItem, total)
        }
    }

    @ReactMethod
    fun createCart() {
        // do nothing.
    }

    /**
     * Removal is passed on as an update with the new cart total for the given sku.
     */
    @ReactMethod
    fun removeItem(sku: String, total: Double) {
        (context.currentActivity as MainActivity).updateCartTotal(sku, total)
    }

    @ReactMethod
    fun clearCart() {
        (context.currentActivity as MainActivity).resetCart()
    }

    @ReactMethod
    fun completeOrder(orderId: String, total: Double) {
        (context.currentActivity as MainActivity).trackOrderConfirmed(orderId, total)
    }

    @ReactMethod
    fun isAvailable(promise: Promise) {
        // Without a current MainActivity (none yet, or destroyed, which disconnects the chat) the
        // chat is neither open nor connected, so both answers are false.
        promise.resolve((context.currentActivity as? MainActivity)?.getChatOpen() ?: false)
    }

    @ReactMethod
    fun isConnected(promise: Promise) {
        promise.resolve((context.currentActivity as? MainActivity)?.getChatConnected() ?: false)
    }
}
