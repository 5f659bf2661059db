/*
 * Names the string keys for each field of a PayPal address result, from street lines and city to
 * contact and country.
 */
package com.lanbetor.paypal

object PaypalAddressResult {
    var PAYPAL_ADDRESS = "address"
    /**
     * Key for the second street line, kept apart from the main address key.
     */
    var PAYPAL_EXTENDED_ADDRESS = "address2"
    var PAYPAL_CITY = "city"
    var PAYPAL_PHONE = "phone"
    var PAYPAL_EMAIL = "email"
    var PAYPAL_FIRST_NAME = "firstName"
    var PAYPAL_LAST_NAME = "lastName"
    var PAYPAL_STATE = "state"
    var PAYPAL_ZIP = "zip"
    var PAYPAL_COUNTRY = "country"
}
