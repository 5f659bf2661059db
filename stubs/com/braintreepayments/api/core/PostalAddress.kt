// Stand-in for Braintree's Android SDK v5 postal address (com.braintreepayments.api.core.PostalAddress), which no reachable registry serves: the fields the app reads and writes.
package com.braintreepayments.api.core

data class PostalAddress(
    var recipientName: String? = null,
    var streetAddress: String? = null,
    var extendedAddress: String? = null,
    var locality: String? = null,
    var region: String? = null,
    var postalCode: String? = null,
    var countryCodeAlpha2: String? = null,
)
