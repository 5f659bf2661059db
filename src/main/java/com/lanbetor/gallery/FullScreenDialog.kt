package com.lanbetor.gallery

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.imageLoader
import coil.request.ImageRequest
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.lanbetor.R
import kotlinx.coroutines.launch
import net.engawapg.lib.zoomable.ZoomState
import net.engawapg.lib.zoomable.rememberZoomState
import net.engawapg.lib.zoomable.zoomable

/**
 * A full-screen dialog with a horizontal pager of images and videos and a row of thumbnails below it.
 *
 * Paging is disabled while the image is zoomed or when [imageCount] is 1. Tapping a thumbnail resets
 * the zoom and moves the pager to that item.
 *
 * @param images List of image or video URL strings to display.
 * @param startIndex The index to show; later changes to it move the pager.
 * @param imageCount Number of thumbnails; also used to map pager pages to list indices.
 * @param listener Optional [GalleryEventListener] notified when an image is viewed.
 * @param onDismiss Called when the close button is tapped.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalGlideComposeApi::class)
@Composable
fun FullScreenDialog(
    images: List<String>,
    startIndex: MutableIntState,
    imageCount: Int,
    listener: GalleryEventListener?,
    onDismiss: () -> Unit,
) {
    val zoomState = rememberZoomState(maxScale = 3f)

    var isScrollEnabled by remember { mutableStateOf(true) }

    // Effectively endless pager that starts in the middle of its range, as the inline gallery's
    // does; pages are mapped back to list indices with wrapIndex.
    val carouselState = rememberPagerState(
        initialPage = MIDDLE_PAGE + startIndex.intValue,
        initialPageOffsetFraction = 0f,
    ) {
        // Page count is effectively unbounded so the user can keep swiping in either direction;
        // each page is turned back into a list index with wrapIndex, so the count never has to
        // match the list size.
        Int.MAX_VALUE
    }

    // Swiping is only allowed while the image is not zoomed and there is more than one item.
    LaunchedEffect(zoomState.scale) {
        // Zoom and pager swipes use the same horizontal drag, so swiping is off whenever the image
        // is scaled away from 1.
        isScrollEnabled = zoomState.scale == 1f
        if (imageCount == 1) {
            // With a single item there is nothing to swipe to, so this overrides the zoom check
            // whatever the scale is.
            isScrollEnabled = false
        }
    }

    var currentIndex by remember { mutableIntStateOf(startIndex.intValue) }

    LaunchedEffect(startIndex) {
        // Follows later writes to startIndex, not only the first value, so an outside change moves
        // the pager and the thumbnail highlight together.
        snapshotFlow { startIndex.intValue }.collect { index ->
            carouselState.scrollToPage(MIDDLE_PAGE + index)
            currentIndex = index
        }
    }

    var scrollPosition = remember { mutableStateOf(0) }

    val scroller = rememberLazyListState()

    LaunchedEffect(carouselState) {
        // Every settled page is mapped back to a list index and then drives three things: the
        // listener, the thumbnail row scroll and the highlighted thumbnail.
        snapshotFlow { carouselState.currentPage }.collect { page ->
            val index = wrapIndex(page - MIDDLE_PAGE, imageCount)
            listener?.onImageViewed(index)
            // Keeps the selected thumbnail in view as the user swipes through the pager.
            scroller.animateScrollToItem(index)
            currentIndex = index
        }
    }

    val bottomScrollState = rememberScrollState()

    LaunchedEffect(Unit) {
        // The flow reads the state holder and not its value, so it emits once at start and scrolls
        // bottomScrollState to the initial value of 0.
        snapshotFlow { scrollPosition }.collect {
            bottomScrollState.animateScrollTo(scrollPosition.value)
        }
    }

    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .padding(4.dp)
            .fillMaxHeight()
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(Color.White)
                .padding(16.dp)
        ) {

            Text(
                text = "IMAGE GALLERY",
                fontFamily = galleryFontFamily,
            )

            Spacer(Modifier.weight(1f))

            Image(
                painter = painterResource(id = R.drawable.ic_close),
                contentDescription = "Close",
                modifier = Modifier
                    .height(15.dp)
                    .weight(0.15f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {
                            onDismiss()
                        },
                    ),
            )
        }

        Box(
            modifier = Modifier
                .background(Color.White)
                .padding(horizontal = 12.dp)
                .weight(1f)
                .fillMaxSize()
        ) {

            HorizontalPager(
                state = carouselState,
                contentPadding = PaddingValues(horizontal = 0.dp),
                pageSpacing = 0.dp,
                verticalAlignment = Alignment.CenterVertically,
                userScrollEnabled = isScrollEnabled,
            ) { page ->

                val index = wrapIndex(page - MIDDLE_PAGE, imageCount)

                Column {

                    // Any URL containing "mp4" anywhere is shown as a video; everything else goes
                    // to the zoomable image.
                    if (images[index].contains("mp4")) {

                        Box(
                            modifier = Modifier
                                .fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {

                            VideoPlayer(images[index])
                        }
                    } else {

                        // All image pages share the same zoomState, so zooming on one page shows
                        // on every page that uses it.
                        ZoomableImage(images[index], zoomState)
                    }
                }
            }
        }

        LazyRow(
            state = scroller,
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.1f)
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 5.dp),
        ) {

            // Only the first imageCount entries get thumbnails, so images must hold at least
            // imageCount items or images[index] goes out of range.
            items(imageCount) { index ->

                val borderModifier = if (index == currentIndex) Modifier.border(
                    BorderStroke(1.dp, Color.Black)
                ) else Modifier

                Box(
                    modifier = Modifier
                        .then(borderModifier)
                        .padding(2.dp)
                        .aspectRatio(1.5f)
                        .width(100.dp)
                        .background(Color(0x15333333))
                        .clickable {
                            scope.launch {
                                // Resets the zoom before the jump, so the new page does not open
                                // zoomed and swiping can turn back on.
                                zoomState.reset()
                                carouselState.scrollToPage(MIDDLE_PAGE + index)
                            }
                            // Set right away so the border moves on tap, before the scroll
                            // finishes and the page collector sets it again.
                            currentIndex = index
                        },
                ) {

                    GlideImage(
                        model = images[index],
                        contentDescription = "",
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Turns off Glide's transition so thumbnails appear without an animated
                        // fade.
                        it.dontAnimate()
                    }
                }
            }

            item {
                // Trailing space so the last thumbnail does not sit flush against the end of the
                // row.
                Spacer(Modifier.width(16.dp))
            }
        }
    }
}

/**
 * Displays an image that can be zoomed and panned through [zoomState].
 *
 * @param image The image URL to display.
 * @param zoomState The zoom state shared with the dialog.
 */
@Composable
fun ZoomableImage(image: String = "", zoomState: ZoomState) {

    // offsetX, offsetY and scale are never changed here, so the graphicsLayer stays at identity
    // and all zoom and pan come from zoomState.
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    var scale by remember { mutableFloatStateOf(1f) }

    Box(
        modifier = Modifier
            .clip(RectangleShape)
            .fillMaxSize()
            .background(Color.White.copy(alpha = 1f)),
    ) {

        // URLs that match any of these markers are drawn without horizontal padding.
        val isAnimated = image.contains(firstAnimatedSuffix) ||
                image.contains(secondAnimatedSuffix) ||
                image.contains(thirdAnimatedSuffix) ||
                image.contains(fourthAnimatedSuffix)

        val req = ImageRequest.Builder(LocalContext.current)
            .data(image)
            .crossfade(false)
            .size(IMAGE_WIDTH, IMAGE_HEIGHT)
            .build()

        val imageLoader = LocalContext.current.imageLoader

        AsyncImage(
            model = req,
            contentDescription = "",
            imageLoader = imageLoader,
            modifier = Modifier
                .align(Alignment.Center)
                .height(350.dp)
                .fillMaxSize()
                .padding(horizontal = if (isAnimated) 0.dp else 5.dp)
                .graphicsLayer(
                    scaleX = scale,
                    scaleY = scale,
                    translationX = offsetX,
                    translationY = offsetY,
                )
                .zoomable(zoomState),
            contentScale = ContentScale.FillBounds,
        )
    }
}
