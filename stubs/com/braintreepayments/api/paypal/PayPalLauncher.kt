// Stand-in for Braintree PayPal v5 (com.braintreepayments.api.paypal.PayPalLauncher): PayPal's web checkout is not rebuilt; the flow is started and a return to the app's return URL is recognised.
package com.braintreepayments.api.paypal

import android.content.Intent
import androidx.activity.ComponentActivity

class PayPalLauncher {
    fun launch(activity: ComponentActivity, paymentAuthRequest: PayPalPaymentAuthRequest.ReadyToLaunch): PayPalPendingRequest =
        if (activity.isFinishing) {
            PayPalPendingRequest.Failure(IllegalStateException("Activity is finishing"))
        } else {
            PayPalPendingRequest.Started(paymentAuthRequest.returnUrl.toString())
        }

    /** A Success when the intent comes back on the pending request's return URL, else NoResult. */
    fun handleReturnToApp(pendingRequest: PayPalPendingRequest.Started, intent: Intent): PayPalPaymentAuthResult {
        val data = intent.data ?: return PayPalPaymentAuthResult.NoResult
        return if (data.toString().startsWith(pendingRequest.pendingRequestString)) {
            PayPalPaymentAuthResult.Success(data)
        } else {
            PayPalPaymentAuthResult.NoResult
        }
    }
}
