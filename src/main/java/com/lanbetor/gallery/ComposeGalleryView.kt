package com.lanbetor.gallery

import android.util.AttributeSet
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.findViewTreeCompositionContext
import androidx.core.view.children
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner

import com.facebook.react.bridge.ReactContext

@OptIn(InternalComposeUiApi::class)
class ComposeGalleryView(
    context: ReactContext,
    attrs: AttributeSet?,
    private var keepCompositionOnDetach: Boolean,
    private var eventlistener: GalleryEventListener
) : AbstractComposeView(context, attrs) {

    // State for holding data updates
    private val dataState = MutableLiveData<List<String>>(emptyList())
    /**
     * Starts as a single empty entry while dataState starts empty; only dataState feeds the
     * gallery.
     */
    private var data: List<String> = listOf("")
    private var shareUrl = ""
    private var isFavorited = false
    private var promoText = ""
    private var disableZoomView = false
    private var hidePromoText = false
    private var hideFavoriteButton = false
    private var hideShareButton = false

    init {
        // Custom parent composition context injection
        val activity = context.currentActivity as? AppCompatActivity
        // Reuses the composition context of the first content child that has one, so this view
        // shares the host's recomposer instead of creating its own.
        val parentCompositionContext = activity?.findViewById<ViewGroup>(android.R.id.content)
            ?.children
            ?.mapNotNull { it.findViewTreeCompositionContext() }
            ?.firstOrNull()

        if (parentCompositionContext != null) {
            setParentCompositionContext(parentCompositionContext)
        } else {
            // No composition found in the activity: attach the activity's lifecycle owner and build a recomposer for this view
            val lifecycleOwner = activity?.window?.decorView?.findViewTreeLifecycleOwner()
            // Sets the owner on the root as well as on this view so tree lookups from either find
            // it; the owner is null when there is no activity.
            rootView?.setViewTreeLifecycleOwner(lifecycleOwner)
            setViewTreeLifecycleOwner(lifecycleOwner)
            // The recomposer follows the window's lifecycle, pausing and stopping with it.
            setParentCompositionContext(createLifecycleAwareWindowRecomposer())
        }
    }

    @Composable
    override fun Content() {
        // Only dataState is observed, so changes from the other setters appear only when setData
        // or another recomposition runs.
        val dataListState = dataState.observeAsState()

        MaterialTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White),
            ) {
                // Main Gallery Content
                dataListState.value?.let { currentData ->
                    InlineGallery(
                        dataSourceUrls = currentData,
                        eventListener = eventlistener,
                        shareUrl=shareUrl,
                        isFavorited=isFavorited,
                        promoText = promoText,
                        disableZoomView=disableZoomView,
                        hidePromoText=hidePromoText,
                        hideFavoriteButton =hideFavoriteButton,
                        hideShareButton=hideShareButton,
                    )

                }
            }
        }


    }

    /**
     * Without keepCompositionOnDetach, the parent context injected in init is cleared before
     * attach, so the view falls back to the composition context found in its view tree.
     */
    override fun onAttachedToWindow() {
        if (!keepCompositionOnDetach) {
            setParentCompositionContext(null)
        }
        super.onAttachedToWindow()
    }

    /**
     * The list is kept in a field and also pushed to LiveData, which triggers recomposition; this
     * must run on the main thread.
     */
    fun setData(data: List<String>) {
        this.data = data
        dataState.value = data
    }

    fun setDisableZoomView(disableZoomView: Boolean) {
        this.disableZoomView = disableZoomView
    }

    fun setHideFavoriteButton(hideFavoriteButton: Boolean) {
        this.hideFavoriteButton = hideFavoriteButton
    }

    fun setHidePromoText(hidePromoText: Boolean) {
        this.hidePromoText = hidePromoText
    }

    fun setHideShareButton(hideShareButton: Boolean) {
        this.hideShareButton = hideShareButton
    }

    fun setIsFavorited(isFavorited: Boolean) {
        this.isFavorited = isFavorited
    }

    fun setJSPromoText(promoText: String) {
        this.promoText = promoText
    }

    fun setJSShareUrl(newShareUrl: String) {
        shareUrl = newShareUrl
    }

}
