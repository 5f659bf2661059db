package com.lanbetor.zoom

/** Events from ViewPagerFragment that ZoomViewManager sends on to JS. */
interface ZoomEventListener {
    /**
     * Both callbacks only forward; ZoomViewManager turns each into a JS event.
     */
    fun onCloseEventFired()
    fun onPageChange(page: Int)
}
