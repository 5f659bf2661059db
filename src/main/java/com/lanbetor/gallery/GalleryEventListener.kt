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

/**
 * One gallery's callbacks: [bind] points its manager's fields at that gallery and returns the
 * manager, which then handles the callback.
 */
internal class BoundGalleryEventListener : GalleryEventListener {
    /**
     * Must be set before the first callback; an unset bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bind: () -> GalleryEventListener
    /**
     * Each callback binds again first, so the manager's fields are on this gallery even if another
     * gallery bound them since.
     */
    override fun onShareClicked() = bind().onShareClicked()
    override fun onFavoriteClicked(favorited: Boolean) = bind().onFavoriteClicked(favorited)
    override fun onImageViewed(index: Int) = bind().onImageViewed(index)
    override fun onImageZoomed(index: Int) = bind().onImageZoomed(index)
}
