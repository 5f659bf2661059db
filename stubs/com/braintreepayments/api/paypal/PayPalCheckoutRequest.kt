// Stand-in for Braintree PayPal v5 (com.braintreepayments.api.paypal.PayPalCheckoutRequest): the settings the app makes.
package com.braintreepayments.api.paypal

import com.braintreepayments.api.core.PostalAddress

class PayPalCheckoutRequest(val amount: String, val hasUserLocationConsent: Boolean) {
    var shouldOfferPayLater: Boolean = false
    var isShippingAddressEditable: Boolean = false
    var isShippingAddressRequired: Boolean = false
    var shippingAddressOverride: PostalAddress? = null
    var lineItems: List<PayPalLineItem> = emptyList()
    var currencyCode: String? = null
    var displayName: String? = null
}
