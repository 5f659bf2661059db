// Stand-in for Braintree PayPal v5 (com.braintreepayments.api.paypal): the result types of the PayPal flow, and the account nonce.
package com.braintreepayments.api.paypal

import android.net.Uri
import com.braintreepayments.api.core.PostalAddress

sealed class PayPalPaymentAuthRequest {
    class ReadyToLaunch(val request: PayPalCheckoutRequest, val returnUrl: Uri) : PayPalPaymentAuthRequest()
    class Failure(val error: Exception) : PayPalPaymentAuthRequest()
}

sealed class PayPalPendingRequest {
    class Started(val pendingRequestString: String) : PayPalPendingRequest()
    class Failure(val error: Exception) : PayPalPendingRequest()
}

sealed class PayPalPaymentAuthResult {
    class Success(val returnUri: Uri) : PayPalPaymentAuthResult()
    class Failure(val error: Exception) : PayPalPaymentAuthResult()
    object NoResult : PayPalPaymentAuthResult()
}

sealed class PayPalResult {
    class Success(val nonce: PayPalAccountNonce) : PayPalResult()
    class Failure(val error: Exception) : PayPalResult()
    object Cancel : PayPalResult()
}

class PayPalAccountNonce(
    val string: String,
    val clientMetadataId: String?,
    val shippingAddress: PostalAddress,
    val firstName: String,
    val lastName: String,
    val phone: String,
    val email: String?,
)

fun interface PayPalPaymentAuthCallback {
    fun onPayPalPaymentAuthRequest(paymentAuthRequest: PayPalPaymentAuthRequest)
}

fun interface PayPalTokenizeCallback {
    fun onPayPalResult(payPalResult: PayPalResult)
}
