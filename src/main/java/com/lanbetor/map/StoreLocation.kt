/*
 * Store coordinates keyed by storeNumber, decoded from bridge JSON by updateData.
 */
package com.lanbetor.map

import kotlinx.serialization.Serializable

@Serializable
data class StoreLocation(
    val latitude: Double,
    val longitude: Double,
    val storeNumber: String
)
