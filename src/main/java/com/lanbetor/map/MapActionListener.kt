package com.lanbetor.map

/**
 * Told by a map view when the user has asked for their own location and a fix has arrived.
 */
interface MapActionListener {
    /**
     * Not called for every location update, only after the user's own request.
     */
    fun updateMapLocation(location: RTGLocation)
}
