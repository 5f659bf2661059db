/*
 * Exposes the Compose gallery to React Native directly as the native view, with no wrapper or
 * fragment. Props from JavaScript go to the view they target. The data prop falls back to a single
 * string resource when it is empty, and image URLs in it get the screen width and a quality
 * parameter appended. Gallery callbacks reach the event overrides through a listener whose bind
 * step repoints the shared context and view fields at the gallery that raised them, and fireToJS
 * sends each one as a direct event on that view's id.
 */
package com.lanbetor.gallery

import android.annotation.SuppressLint
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import android.os.Build
import com.lanbetor.R

/**
 * React Native view manager that exposes ComposeGalleryView directly as the view. Props go to the
 * view passed in, and events to the view that raised them.
 */
class GalleryViewManager : SimpleViewManager<View>(), GalleryEventListener {
    /**
     * These fields are shared by all views from this manager and hold the last gallery and context
     * that were created or bound.
     */
    private var galleryView: ComposeGalleryView? = null
    private var reactContext: ThemedReactContext? = null

    private companion object {
        private const val REGISTRATION_NAME = "registrationName"

        private const val SHARE_EVENT = "onShareTapped"
        private const val FAVORITE_EVENT = "onFavoriteTapped"
        private const val VIEW_EVENT = "onImageViewed"
        private const val ZOOM_EVENT = "onImageZoomed"
    }

    @SuppressLint("PotentialBehaviorOverride")
    override fun createViewInstance(reactContext: ThemedReactContext): ComposeGalleryView {
        // The third argument is false here, unlike GalleryFragmentViewManager. This manager handles
        // the gallery events, for this view, through its listener.
        val events = BoundGalleryEventListener()
        galleryView = ComposeGalleryView(reactContext, null, false, events)
        this.reactContext = reactContext
        val view = galleryView
        // Running the lambda restores this call's context and view into the shared fields and
        // returns the manager, so events go to the matching gallery.
        events.bind = { this.reactContext = reactContext; galleryView = view; this }

        return galleryView!!

    }

    private fun fireToJS(
        context: ThemedReactContext,
        sourceView: View,
        eventName: String,
        index: Int?,
    ) {
        val map = Arguments.createMap().apply {
            // A null index, as sent for share and favorite, goes over as the string "null".
            putString("index", index.toString())
        }

        val eventEmitter = context.getJSModule(RCTEventEmitter::class.java)
        eventEmitter.receiveEvent(sourceView.id, eventName, map)
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return mapOf(
            SHARE_EVENT to mapOf(REGISTRATION_NAME to SHARE_EVENT),
            FAVORITE_EVENT to mapOf(REGISTRATION_NAME to FAVORITE_EVENT),
            VIEW_EVENT to mapOf(REGISTRATION_NAME to VIEW_EVENT),
            ZOOM_EVENT to mapOf(REGISTRATION_NAME to ZOOM_EVENT)
        )
    }

    override fun getName() = "GalleryView"

    // region Spec Props
    @ReactProp(name = "disableZoomView")
    fun setDisableZoomView(view: View, value: Boolean) {
        (view as? ComposeGalleryView)?.setDisableZoomView(value)
    }

    @ReactProp(name = "hideFavoriteButton")
    fun setHideFavoriteButton(view: View, value: Boolean) {
        (view as? ComposeGalleryView)?.setHideFavoriteButton(value)
    }

    @ReactProp(name = "hidePromoText")
    fun setHidePromoText(view: View, value: Boolean) {
        (view as? ComposeGalleryView)?.setHidePromoText(value)
    }

    @ReactProp(name = "hideShareButton")
    fun setHideShareButton(view: View, value: Boolean) {
        (view as? ComposeGalleryView)?.setHideShareButton(value)
    }

    @ReactProp(name = "isFavorited")
    fun setIsFavorited(view: View, value: Boolean) {
        (view as? ComposeGalleryView)?.setIsFavorited(value)
    }

    @ReactProp(name = "promoText")
    fun setPromoText(view: View, text: String?) {
        val composeGalleryView = view as? ComposeGalleryView
        // Null text, or a view that is not a gallery, is ignored.
        if (text != null && composeGalleryView != null) {
            composeGalleryView.setJSPromoText(text)
        }
    }

    @ReactProp(name = "shareUrl")
    fun setShareUrl(view: View, url: String?) {
        val composeGalleryView = view as? ComposeGalleryView
        if (url != null && composeGalleryView != null) {
            composeGalleryView.setJSShareUrl(url)
        }
    }

    @ReactProp(name = "data")
    fun setValues(view: View, values: ReadableArray?) {
        var rawData: List<Any?>? = values?.toArrayList()
        // The fallback is read from the string resources of the last bound context.
        val fallback = reactContext?.resources?.getString(R.string.fallbackUrl) ?: ""

        // An empty gallery shows the fallback entry instead
        if (rawData.isNullOrEmpty()) {
            // A null or empty prop becomes a one-item list, so the gallery is always given at
            // least one entry.
            rawData = listOf(fallback)
        }

        // Each element is cast to String, so a non-string entry throws ClassCastException.
        val loadData = rawData.map { it as String }.toList()

        // The width comes from the same source as in the fragment manager: the last bound
        // context's activity, or 1000 without one.
        val width = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            reactContext?.currentActivity?.windowManager?.currentWindowMetrics?.bounds?.width() ?: 1000
        } else {
            reactContext?.currentActivity?.windowManager?.defaultDisplay?.width ?: 1000
        }

        // The fallback is treated like any other entry, so it gets the width suffix unless it
        // contains one of the three markers.
        val processedList = loadData.map { url ->
            if (url?.contains(".mp4") == true ||
                url?.contains("placeholder") == true ||
                url?.contains("/photos") == true) {
                return@map url
            }
            else {
                return@map "$url&w=$width&q=80"
            }
        }

        // The final list is written to standard output.
        println(processedList)

        val composeGalleryView = view as? ComposeGalleryView
        composeGalleryView?.setData(processedList)
    }

    // endregion

    override fun onShareClicked() {
        // The event target is the gallery view that raised the callback (see createViewInstance).
        if (galleryView != null && reactContext != null) {
            fireToJS(reactContext!!, galleryView!!, SHARE_EVENT, null)
        }
    }

    override fun onFavoriteClicked(favorited: Boolean) {
        if (galleryView != null && reactContext != null) {
            fireToJS(reactContext!!, galleryView!!, FAVORITE_EVENT, null)
        }
    }

    override fun onImageViewed(index: Int) {
        if (galleryView != null && reactContext != null) {
            fireToJS(reactContext!!, galleryView!!, VIEW_EVENT, index)
        }
    }

    override fun onImageZoomed(index: Int) {
        if (galleryView != null && reactContext != null) {
            fireToJS(reactContext!!, galleryView!!, ZOOM_EVENT, index)
        }
    }
}
