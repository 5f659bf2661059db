package com.lanbetor.gallery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import kotlin.math.roundToInt

// Inline pages whose URL ends with this are videos (the managers leave ".mp4" URLs unchanged).
const val alternateViewerSuffix = ".mp4"

// Raster images fill the inline page's width; other URLs (such as SVGs) get side padding.
const val firstFullWidthSuffix = ".jpg"
const val secondFullWidthSuffix = ".jpeg"
const val thirdFullWidthSuffix = ".png"
const val fourthFullWidthSuffix = ".webp"

// Animated images, drawn without side padding in the full-screen dialog.
const val firstAnimatedSuffix = ".gif"
/**
 * ".webp" is in both lists, so a WebP is full width inline and unpadded in the dialog.
 */
const val secondAnimatedSuffix = ".webp"
const val thirdAnimatedSuffix = ".apng"
const val fourthAnimatedSuffix = ".svga"

// Header sent with every inline image request.
const val requestOptionName = "Accept"
const val requestOptionValue = "image/*"

// Pixel size the full-screen dialog decodes images at (3:2, like the pages).
const val IMAGE_WIDTH = 1200
/**
 * 1200 x 800 is 3:2.
 */
const val IMAGE_HEIGHT = 800

val promoBackgroundColor = Color(0xFFD32F2F)
val loadingIndicatorColor = Color(0xFF757575)
val SelectedDotColor = Color(0xFF212121)
val UnselectedDotColor = Color(0xFFBDBDBD)
val promoFontFamily = FontFamily.SansSerif
val galleryFontFamily = FontFamily.SansSerif

// First page of the endless pagers: the middle of their Int.MAX_VALUE pages, so they swipe both ways.
const val MIDDLE_PAGE = 1073741823

/** Maps an endless-pager page offset to a list index; an empty list gives 0. */
fun wrapIndex(offset: Int, size: Int): Int = if (size == 0) 0 else Math.floorMod(offset, size)

/**
 * composed gives each use its own remembered interaction source; a null indication means no
 * ripple.
 */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = composed {
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
}

/** The image drawn over the gallery at [imageWidth] px, moved down by the drag in [offsetY]; a tap dismisses it. */
@Composable
fun ZoomedImageOverlay(url: String, offsetY: MutableFloatState, onDismiss: () -> Unit, imageWidth: Int) {
    // Zero or less fills the width; otherwise px becomes dp, e.g. 1200 px at density 3 is 400 dp.
    val width = if (imageWidth > 0) Modifier.width(with(LocalDensity.current) { imageWidth.toDp() }) else Modifier.fillMaxWidth()
    AsyncImage(
        model = url,
        contentDescription = "",
        modifier = Modifier
            .zIndex(2f)
            .offset { IntOffset(0, offsetY.floatValue.roundToInt()) }
            .then(width)
            .noRippleClickable(onDismiss),
    )
}
