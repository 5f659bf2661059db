/*
 * A serializable order line: product name, count, and unit price as text.
 */
package com.lanbetor.paypal

import kotlinx.serialization.Serializable

@Serializable
data class PaypalProduct(val name:String, val quantity:Int, val unitAmount:String)
