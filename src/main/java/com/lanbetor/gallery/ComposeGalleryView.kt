/*
 * Hosts a swipeable image gallery inside a React Native view by embedding a Compose tree in the
 * view hierarchy. ComposeGalleryView picks a parent composition context when it is built and holds
 * the gallery inputs as LiveData and Compose state, which its setters write. Content reads those
 * inputs and passes them into InlineGallery. InlineGallery drives a very long HorizontalPager,
 * maps each page to an image index, opens a dialog on tap, toggles a favorite on double tap, and
 * reports these through the GalleryEventListener. InlineImage loads each URL with Coil, shows a
 * spinner until the image is drawn, and reports the image's intrinsic width back for the zoom
 * overlay.
 */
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
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import coil.Coil
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import kotlinx.coroutines.launch
import coil.request.ImageRequest

/**
 * keepCompositionOnDetach is read in onAttachedToWindow to decide whether the context chosen in
 * init survives attachment, and eventlistener is handed unchanged to InlineGallery on every
 * recomposition.
 */
@OptIn(InternalComposeUiApi::class)
class ComposeGalleryView(
    context: ReactContext,
    attrs: AttributeSet?,
    private var keepCompositionOnDetach: Boolean,
    private var eventlistener: GalleryEventListener
) : AbstractComposeView(context, attrs) {

    // State for holding data updates
    private val dataState = MutableLiveData<List<String>>(emptyList())
    private var data: List<String> = listOf("")
    /**
     * All of these start empty or false, so the promo stays absent and both buttons and zooming
     * stay enabled until the host calls a setter.
     */
    private val shareUrl = mutableStateOf("")
    private val isFavorited = mutableStateOf(false)
    private val promoText = mutableStateOf("")
    private val disableZoomView = mutableStateOf(false)
    private val hidePromoText = mutableStateOf(false)
    private val hideFavoriteButton = mutableStateOf(false)
    private val hideShareButton = mutableStateOf(false)

    init {
        // Custom parent composition context injection
        val activity = context.currentActivity as? AppCompatActivity
        // Only direct children of the activity's content view are searched, and the first one with
        // a composition context wins; because the chain runs on a lazy sequence, the search stops
        // at that first match.
        val parentCompositionContext = activity?.findViewById<ViewGroup>(android.R.id.content)
            ?.children
            ?.mapNotNull { it.findViewTreeCompositionContext() }
            ?.firstOrNull()

        if (parentCompositionContext != null) {
            // With this context set, the view composes under the recomposer and composition locals
            // of the existing Compose content rather than a separate one.
            setParentCompositionContext(parentCompositionContext)
        } else {
            // No composition found in the activity: attach the activity's lifecycle owner and build a recomposer for this view
            val lifecycleOwner = activity?.window?.decorView?.findViewTreeLifecycleOwner()
            // The owner is set on the root and on this view before the recomposer below is
            // created, because that recomposer is built against the lifecycle found in this view's
            // tree.
            rootView?.setViewTreeLifecycleOwner(lifecycleOwner)
            setViewTreeLifecycleOwner(lifecycleOwner)
            // The recomposer follows the window's lifecycle, pausing and stopping with it. With no
            // activity, the window's own recomposer is used once the view is attached.
            if (lifecycleOwner != null) setParentCompositionContext(createLifecycleAwareWindowRecomposer())
        }
    }

    @Composable
    override fun Content() {
        // dataState is observed here; the other setters write compose state, so they recompose too.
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
                        images = currentData,
                        listener = eventlistener,
                        shareUrl=shareUrl.value,
                        isFavorited=isFavorited.value,
                        promoText = promoText.value,
                        disableZoomView=disableZoomView.value,
                        hidePromoText=hidePromoText.value,
                        hideFavoriteButton =hideFavoriteButton.value,
                        hideShareButton=hideShareButton.value,
                    )

                }
            }
        }


    }

    /**
     * This must run before super.onAttachedToWindow, which creates the composition on attach.
     * Clearing the context here discards whatever init chose, so the composition takes its parent
     * from the window at attach time.
     */
    override fun onAttachedToWindow() {
        if (!keepCompositionOnDetach) {
            setParentCompositionContext(null)
        }
        super.onAttachedToWindow()
    }

    /**
     * Assigning LiveData.value has to happen on the main thread, or LiveData throws. A new list
     * does not reset the pager, so the current page is mapped onto the new list size.
     */
    fun setData(data: List<String>) {
        this.data = data
        dataState.value = data
    }

    /**
     * Each setter writes one state value directly, and Content reads all of them on every pass, so
     * the host may call the setters in any order.
     */
    fun setDisableZoomView(disableZoomView: Boolean) {
        this.disableZoomView.value = disableZoomView
    }

    fun setHideFavoriteButton(hideFavoriteButton: Boolean) {
        this.hideFavoriteButton.value = hideFavoriteButton
    }

    fun setHidePromoText(hidePromoText: Boolean) {
        this.hidePromoText.value = hidePromoText
    }

    fun setHideShareButton(hideShareButton: Boolean) {
        this.hideShareButton.value = hideShareButton
    }

    fun setIsFavorited(isFavorited: Boolean) {
        this.isFavorited.value = isFavorited
    }

    fun setJSPromoText(promoText: String) {
        this.promoText.value = promoText
    }

    fun setJSShareUrl(newShareUrl: String) {
        shareUrl.value = newShareUrl
    }

}

/**
 * Renders the pager, the optional zoom overlay, the tap-opened dialog and the pagination row from
 * one set of shared states. realIndex, isFavoritedState and shareUrlState are shared with
 * FullScreenDialog and PaginationRow, so changes made there show up here as well.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun InlineGallery(
    images: List<String> = emptyList(),
    listener: GalleryEventListener?,
    shareUrl: String,
    isFavorited: Boolean,
    promoText: String,
    disableZoomView: Boolean,
    hidePromoText: Boolean,
    hideFavoriteButton: Boolean,
    hideShareButton: Boolean
) {
    val numOfImages = images.size
    // This is the screen width in dp, not the view's own width, so the page height set further
    // down does not follow the size of this view.
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp

    // The pager starts in the middle of a huge page range so it can be swiped both ways.
    val realIndex = remember { mutableIntStateOf(MIDDLE_PAGE) }
    // Holds the last width reported by InlineImage, which is 0 while an image is loading or has
    // failed.
    val imageWidthState = remember { mutableIntStateOf(0) }
    // Accumulates the vertical drag distance from onDrag and is passed to ZoomedImageOverlay; a
    // drag end sets it back to 0.
    val paddingTop = remember { mutableFloatStateOf(0f) }
    // The start page must equal the offset used in every wrapIndex call and the value passed to
    // PaginationRow, or the first page shown will not be image 0.
    val pagerState = rememberPagerState(
        initialPage = MIDDLE_PAGE,
        initialPageOffsetFraction = 0f,
        pageCount = { Int.MAX_VALUE }
    )
    // A plain map, so writing to it never triggers recomposition; it maps each URL to its last
    // reported width, and duplicate URLs share one entry.
    val zoomViewState = remember { mutableMapOf<String, Int>() }
    // Share URL and favorite state are seeded from the parameters again whenever those change.
    val shareUrlState = remember(shareUrl) { mutableStateOf(shareUrl) }
    val isZoomedState = remember { mutableStateOf(false) }
    val isFavoritedState = remember(isFavorited) { mutableStateOf(isFavorited) }
    val isDialogOpenState = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // skipPartiallyExpanded makes show() go straight to the expanded state, and confirmValueChange
    // accepts every transition.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { true }
    )

    // snapshotFlow emits the current page as soon as collection starts, so onImageViewed fires for
    // the start page on first composition and again after each page change. The effect is keyed
    // only on pagerState, so it is not restarted by recomposition.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect { page ->
            val index = wrapIndex(page - MIDDLE_PAGE, numOfImages)
            realIndex.intValue = index
            listener?.onImageViewed(index)
        }
    }

    // The overlay receives the stored width for the current URL, or 0 if InlineImage has not
    // reported one yet.
    if (isZoomedState.value) {
        val index = wrapIndex(pagerState.currentPage - MIDDLE_PAGE, numOfImages)
        ZoomedImageOverlay(
            images[index],
            paddingTop,
            { isZoomedState.value = false },
            zoomViewState[images[index]] ?: 0
        )
    }

    if (isDialogOpenState.value) {
        Dialog(
            onDismissRequest = { isDialogOpenState.value = false },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false
            )
        ) {
            // The 80 dp top padding and the rounded top corners make the card look like a sheet
            // that leaves a strip of the screen above it uncovered.
            Card(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 80.dp),
                shape = RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 16.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 0.dp
                ),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // The close callback runs in a coroutine because sheetState.hide() suspends; the
                // dialog flag is cleared only after hide() returns.
                FullScreenDialog(images, realIndex, numOfImages, listener) {
                    coroutineScope.launch {
                        sheetState.hide()
                        isDialogOpenState.value = false
                    }
                }
            }
        }
    }

    Column {
        Column {
            // The page count is Int.MAX_VALUE in every case, but swiping is enabled only when
            // there are at least two images; with zero or one image the pager stays on its start
            // page.
            HorizontalPager(
                state = pagerState,
                contentPadding = PaddingValues(horizontal = 0.dp),
                pageSpacing = 0.dp,
                userScrollEnabled = numOfImages > 1
            ) { page ->
                val index = wrapIndex(page - MIDDLE_PAGE, numOfImages)
                // The list handed over by Content starts empty, so every page renders blank until
                // setData supplies images.
                if (images.isEmpty()) {
                    return@HorizontalPager
                }

                Column(
                    modifier = Modifier
                        .pointerInput(hideFavoriteButton, disableZoomView, isFavoritedState) {
                            detectTapGestures(
                                onDoubleTap = {
                                    if (!hideFavoriteButton) {
                                        // The toggle changes only the local copy, and it is
                                        // reseeded from isFavorited whenever that parameter
                                        // changes. The listener gets the new value, so one double
                                        // tap on false sends true.
                                        isFavoritedState.value = !isFavoritedState.value
                                        listener?.onFavoriteClicked(isFavoritedState.value)
                                    }
                                },
                                onTap = {
                                    if (!disableZoomView) {
                                        // Stored before the dialog opens so FullScreenDialog
                                        // starts on the tapped image.
                                        realIndex.intValue = index
                                        // The flag opens the dialog on this recomposition, and the
                                        // coroutine then reports the zoom before awaiting the
                                        // sheet animation.
                                        isDialogOpenState.value = true
                                        coroutineScope.launch {
                                            listener?.onImageZoomed(index)
                                            sheetState.show()
                                        }
                                    }
                                }
                            )
                        }
                        .pointerInput(Unit) {
                            // The vertical drag total feeds paddingTop, and any drag end both
                            // closes the zoom overlay and resets the offset.
                            detectDragGestures(
                                onDragStart = { imageWidthState.intValue },
                                onDragEnd = {
                                    isZoomedState.value = false
                                    paddingTop.floatValue = 0f
                                },
                                onDrag = { _, dragAmount ->
                                    paddingTop.floatValue = paddingTop.floatValue + dragAmount.y
                                }
                            )
                        },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The requested height is the screen width divided by 1.5, which matches
                    // InlineImage's 1.5 aspect ratio. On a 360 dp screen, for example, the box
                    // asks for 240 dp, the height of a full-width image.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.White)
                            .height((screenWidth.value / 1.5).dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // A URL ending in alternateViewerSuffix goes to VideoPlayer instead, so it
                        // gets no promo badge and never writes a width into zoomViewState.
                        if (images[index].endsWith(alternateViewerSuffix)) {
                            VideoPlayer(images[index])
                        } else {
                            // The badge appears only when the promo text is non-empty and not
                            // hidden. It is drawn before the image, and zIndex 1 keeps it on top
                            // of the image that follows.
                            if (promoText.isNotEmpty() && !hidePromoText) {
                                Box(
                                    modifier = Modifier
                                        .padding(10.dp)
                                        .widthIn(0.dp, 250.dp)
                                        .clip(RoundedCornerShape(5.dp))
                                        .align(Alignment.TopStart)
                                        .background(promoBackgroundColor)
                                        .zIndex(1f)
                                ) {
                                    Text(
                                        text = promoText.uppercase(),
                                        modifier = Modifier.padding(
                                            start = 5.dp,
                                            top = 2.dp,
                                            end = 5.dp,
                                            bottom = 0.dp
                                        ),
                                        color = Color.White,
                                        fontFamily = promoFontFamily,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                }
                            }
                            // Each reported width is stored under its URL for the zoom overlay and
                            // also as the most recent width, so a width of 0 overwrites an earlier
                            // value while the image reloads.
                            InlineImage(
                                imageUrl = images[index],
                                onWidthChange = { width ->
                                    zoomViewState[images[index]] = width
                                    imageWidthState.intValue = width
                                }
                            )
                        }
                    }
                }
            }
        }

        // Without a listener, the pagination row, with its share and favorite controls, is left
        // out entirely.
        if (listener != null) {
            PaginationRow(
                pagerState,
                numOfImages,
                MIDDLE_PAGE,
                isFavoritedState,
                listener,
                shareUrlState,
                hideShareButton,
                hideFavoriteButton
            )
        }
    }
}

/**
 * Loads one image with Coil and reports its intrinsic pixel width through onWidthChange on every
 * composition of the loaded content.
 */
@Composable
fun InlineImage(
    imageUrl: String,
    onWidthChange: (Int) -> Unit
) {
    // This is true only when the URL ends with none of the four suffixes, and such URLs get 20 dp
    // of horizontal padding; the rest are drawn edge to edge.
    val isSvgUrl = !imageUrl.endsWith(firstFullWidthSuffix) &&
        !imageUrl.endsWith(secondFullWidthSuffix) &&
        !imageUrl.endsWith(thirdFullWidthSuffix) &&
        !imageUrl.endsWith(fourthFullWidthSuffix)

    // Every request carries the same extra header, and crossfade is turned off so a loaded image
    // replaces the spinner at once.
    val request = ImageRequest.Builder(LocalContext.current)
        .data(imageUrl)
        .addHeader(requestOptionName, requestOptionValue)
        .crossfade(false)
        .build()

    // The app-wide Coil image loader is used, so images share its cache with other Coil loads in
    // the app.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = "",
        imageLoader = Coil.imageLoader(LocalContext.current),
        modifier = Modifier
            .padding(horizontal = if (isSvgUrl) 20.dp else 0.dp)
            .fillMaxWidth()
            .aspectRatio(1.5f),
        contentScale = ContentScale.Fit
    ) {
        // Both Loading and Error show the spinner, so an image that fails to load keeps showing
        // the indicator instead of an error.
        when (val state = painter.state) {
            is AsyncImagePainter.State.Loading,
            is AsyncImagePainter.State.Error,
            -> {
                // Reporting 0 here means the zoom overlay and the drag state see no width until a
                // load succeeds.
                onWidthChange(0)

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box {
                        CircularProgressIndicator(
                            modifier = Modifier.then(Modifier.size(48.dp)),
                            color = loadingIndicatorColor,
                            strokeWidth = 4.dp
                        )
                    }
                }
            }

            else -> {
                SubcomposeAsyncImageContent()
                // In the Empty state the painter is null, and the elvis operator then reports 0.
                onWidthChange(state.painter?.intrinsicSize?.width?.toInt() ?: 0)
            }
        }
    }
}
