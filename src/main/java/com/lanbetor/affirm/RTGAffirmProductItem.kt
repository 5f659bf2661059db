/*
 * Serializable product line item with display, pricing, quantity, SKU and link fields.
 */
package com.lanbetor.affirm

import kotlinx.serialization.Serializable

@Serializable
data class RTGAffirmProductItem(
    val displayName: String,
    val imageUrl: String,
    val quantity: Int,
    val sku: String,
    val price: Double,
    val url: String
)
