/*
 * Draws the bar under a paged gallery: a scrolling strip of page-indicator dots, then a favorite
 * toggle and a share button. The dot for the pager's current page is found by shifting
 * `pagerState.currentPage` by `pageOffset` and wrapping it into `0 until pageCount`. That index
 * drives both the strip's scroll position and each dot's color and size, which animate on change.
 * The favorite and share icons report clicks through `eventListener`. When either icon is hidden,
 * a spacer of the same weight keeps the layout unchanged.
 */
package com.lanbetor.gallery

import android.content.Intent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import com.lanbetor.R
import java.lang.Math.floorMod

/**
 * `isFavorited` and `shareUrl` are state owned by the caller. This row both reads and writes
 * `isFavorited`, but it only reads `shareUrl`, and only at the moment share is clicked.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PaginationRow(
    pagerState: PagerState,
    pageCount: Int,
    pageOffset: Int,
    isFavorited: MutableState<Boolean>,
    eventListener: GalleryEventListener,
    shareUrl: MutableState<String>,
    hideShare: Boolean,
    hideFavorite: Boolean,
) {
    val context = LocalContext.current

    // The scroll state is remembered so the strip keeps its position across recompositions. Only
    // the effect below moves it.
    val listState = rememberLazyListState()

    // Keeps the current dot in view; the first three dots need no scrolling
    LaunchedEffect(pagerState.currentPage) {
        if (pageCount > 1) {
            // `floorMod` keeps the result in range even when the difference is negative, e.g.
            // currentPage 1, pageOffset 3, pageCount 4 gives floorMod(-2, 4) = 2. Index 5 then
            // scrolls to item 2.
            val index = floorMod(pagerState.currentPage - pageOffset, pageCount)
            when (index) {
                0 -> listState.animateScrollToItem(index)
                1, 2 -> listState.animateScrollToItem(0)
                else -> listState.animateScrollToItem(index - 3)
            }
        }
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp, max = 50.dp)
    ) {
        // With a single page no dots are drawn, so this spacer takes a larger weight to fill the
        // space the dot strip would have used.
        Spacer(modifier = Modifier.weight(if (pageCount > 1) 0.3f else 0.7f))
        if (pageCount > 1) {
            LazyRow(
                modifier = Modifier
                    .height(50.dp)
                    .width(110.dp)
                    .background(Color.Transparent),
                state = listState,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same shifted index as in the scroll effect, so the highlighted dot matches
                // the scroll position.
                val currentIndex = floorMod(pagerState.currentPage - pageOffset, pageCount)
                var selectedIndex = 0
                for (i in 0 until pageCount) {
                    // `currentIndex` already lies in `0 until pageCount`, so the `%` leaves it
                    // unchanged, and exactly one dot is selected.
                    val isSelected = currentIndex % pageCount == i

                    // With six or more pages, only the selected dot writes `selectedIndex`. The
                    // item lambdas compose after this loop finishes and read the captured
                    // variable, so they see `selectedIndex` equal to `currentIndex`.
                    val color = (if (pageCount >= 6) {
                        if (isSelected) {
                            selectedIndex = i
                            SelectedDotColor
                        } else {
                            UnselectedDotColor
                        }
                    } else {
                        if (isSelected) {
                            selectedIndex = i
                            SelectedDotColor
                        } else {
                            selectedIndex = i
                            UnselectedDotColor
                        }
                    })

                    // The stable key ties each dot's animation state to its position rather than
                    // to its slot in the list.
                    item(key = "item$i") {
                        val animatedColor by animateColorAsState(color, label = "color")

                        // With six or more pages, dots shrink with their distance from the selected one
                        val dotSize = when {
                            // With five or fewer pages, every dot is full size and only the color
                            // marks the selection.
                            pageCount <= 5 -> 10.dp
                            isSelected -> 10.dp
                            // Near the start, e.g. selected index 1: dots 0 to 2 are 10dp, dot 3
                            // is 6dp, dot 4 is 4dp, and the rest are hidden at 0dp.
                            selectedIndex <= 2 -> when (i) {
                                in 0 until 3 -> 10.dp
                                3 -> 6.dp
                                4 -> 4.dp
                                else -> 0.dp
                            }
                            // Only a selected index of 3 reaches this branch, since values up to 2
                            // and from 4 upward are taken by its neighbors.
                            selectedIndex < 4 -> when (i) {
                                in selectedIndex - 2 until selectedIndex -> 10.dp
                                selectedIndex - 3 -> 6.dp
                                selectedIndex + 1 -> 6.dp
                                selectedIndex + 2 -> 4.dp
                                else -> 0.dp
                            }
                            // E.g. 8 pages with index 5 selected: dots 3 and 4 are 10dp, dot 2 and
                            // dot 6 are 6dp, dot 1 and dot 7 are 4dp, and dot 0 is 0dp.
                            selectedIndex >= 4 -> when (i) {
                                in selectedIndex - 2 until selectedIndex -> 10.dp
                                selectedIndex + 1 -> 6.dp
                                selectedIndex + 2 -> 4.dp
                                selectedIndex - 3 -> 6.dp
                                selectedIndex - 4 -> 4.dp
                                else -> 0.dp
                            }
                            else -> 0.dp
                        }

                        // The size animates toward the new target whenever the selection moves, so
                        // dots grow and shrink smoothly.
                        val animatedSize by animateDpAsState(dotSize, label = "")
                        Spacer(
                            modifier = Modifier
                                .padding(3.dp)
                                .background(animatedColor, CircleShape)
                                .size(animatedSize)
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.weight(0.1f))
        if (!hideFavorite) {
            val icon =
                if (isFavorited.value) R.drawable.favorite_filled else R.drawable.favorite_outline
            Image(
                painterResource(icon),
                contentDescription = "favorite",
                modifier = Modifier
                    .height(24.dp)
                    .weight(0.1f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // The state flips first, so the listener receives the new value, and the
                        // icon switches between filled and outline on recomposition.
                        isFavorited.value = !isFavorited.value
                        eventListener.onFavoriteClicked(isFavorited.value)
                    },
            )
        } else {
            // Keeps the same 0.1 weight as the icon so the share button does not shift when
            // favorite is hidden.
            Spacer(modifier = Modifier.weight(0.1f))
        }
        if (!hideShare) {
            Image(
                painterResource(R.drawable.share),
                contentDescription = "share",
                modifier = Modifier
                    .height(24.dp)
                    .weight(0.1f)
                    .noRippleClickable {
                        eventListener.onShareClicked()
                        // A plain-text send intent carrying whatever `shareUrl` holds at click
                        // time.
                        val sendIntent: Intent = Intent(Intent.ACTION_SEND).apply {
                            putExtra(Intent.EXTRA_TEXT, shareUrl.value)
                            type = "text/plain"
                        }
                        // A null chooser title leaves the system's default title in the chooser.
                        val shareIntent = Intent.createChooser(sendIntent, null)
                        ContextCompat.startActivity(context, shareIntent, null)
                    },
            )
        } else {
            Spacer(modifier = Modifier.weight(0.1f))
        }
        Spacer(modifier = Modifier.weight(0.05f))
    }
}
