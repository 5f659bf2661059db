// Stand-in for Braintree PayPal v5 (com.braintreepayments.api.paypal.PayPalLineItem and PayPalLineItemKind): a line of a checkout.
package com.braintreepayments.api.paypal

enum class PayPalLineItemKind { CREDIT, DEBIT }

data class PayPalLineItem(
    val kind: PayPalLineItemKind,
    val name: String,
    val quantity: String,
    val unitAmount: String,
)
