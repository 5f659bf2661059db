/*
 * Serializable record of one order's checkout item, carrying its amounts, currency and order
 * reference.
 */
package com.lanbetor.affirm

import kotlinx.serialization.Serializable

@Serializable
data class RTGAffirmCheckoutItem(
    val name: String,
    val shippingAmount: Double,
    val taxAmount: Double,
    val currency: String,
    val totalAmount: Double,
    val orderId: String
)
