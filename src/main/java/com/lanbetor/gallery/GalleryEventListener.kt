package com.lanbetor.gallery

/**
 * Callbacks from the gallery composables to the view manager that hosts them, which forwards each
 * one to JS as an event.
 */
interface GalleryEventListener {
    fun onShareClicked()
    fun onFavoriteClicked(favorited: Boolean)
    fun onImageViewed(index: Int)
    fun onImageZoomed(index: Int)
}
