/*
 * Latitude and longitude pair decoded from bridge JSON for the user or truck.
 */
package com.lanbetor.map

import kotlinx.serialization.Serializable

@Serializable
data class RTGLocation(
    val latitude: Double,
    val longitude: Double,
)
