// Stand-in for Braintree PayPal v5 (com.braintreepayments.api.paypal.PayPalClient): Braintree's gateway is not rebuilt, so every approval tokenizes as cancelled unless a test's own call sets another result.
package com.braintreepayments.api.paypal

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

class PayPalClient(context: Context, private val authorization: String, private val appLinkReturnUrl: Uri) {
    private val main = Handler(Looper.getMainLooper())

    /** Answers on the main thread, like the SDK after its configuration fetch. */
    fun createPaymentAuthRequest(context: Context, payPalRequest: PayPalCheckoutRequest, callback: PayPalPaymentAuthCallback) {
        val result = if (authorization.isBlank()) {
            PayPalPaymentAuthRequest.Failure(IllegalArgumentException("Authorization is empty"))
        } else {
            PayPalPaymentAuthRequest.ReadyToLaunch(payPalRequest, appLinkReturnUrl)
        }
        main.post { callback.onPayPalPaymentAuthRequest(result) }
    }

    fun tokenize(paymentAuthResult: PayPalPaymentAuthResult.Success, callback: PayPalTokenizeCallback) {
        val result = tokenizeResult ?: PayPalResult.Cancel
        tokenizeResult = null
        main.post { callback.onPayPalResult(result) }
    }

    companion object {
        /** Stand-in only: the result the next tokenize answers, set by a test's own call. */
        @JvmStatic
        var tokenizeResult: PayPalResult? = null
    }
}
