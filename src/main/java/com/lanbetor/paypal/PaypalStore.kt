/*
 * A single shared instance reads, writes and removes one string under a fixed key in a private
 * preferences file. The pending request is rebuilt from that string on read, so put, get and clear
 * all act on the same one slot.
 */
package com.lanbetor.paypal

import android.content.Context
import com.braintreepayments.api.paypal.PayPalPendingRequest

/**
 * Keeps the pending PayPal request in shared preferences, so it outlives the process while the
 * buyer is in the browser.
 */
class PaypalStore private constructor() {

    /**
     * Returns null when nothing was stored or it was cleared; otherwise a new Started built from
     * the saved string.
     */
    fun getPayPalPendingRequest(context: Context): PayPalPendingRequest.Started? =
        prefs(context).getString(PENDING_REQUEST, null)?.let { PayPalPendingRequest.Started(it) }

    fun putPayPalPendingRequest(context: Context, request: PayPalPendingRequest.Started) {
        // The key is fixed, so a later put replaces the earlier request; apply writes in the
        // background.
        prefs(context).edit().putString(PENDING_REQUEST, request.pendingRequestString).apply()
    }

    fun clearPayPalPendingRequest(context: Context) {
        prefs(context).edit().remove(PENDING_REQUEST).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "paypal_store"
        private const val PENDING_REQUEST = "pending_request"
        private val instance = PaypalStore()

        fun getInstance() = instance
    }
}
