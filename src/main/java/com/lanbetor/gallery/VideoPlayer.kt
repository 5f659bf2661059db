/*
 * Plays a single video from a URL inside Compose by hosting a Media3 `PlayerView` through
 * `AndroidView`. One `ExoPlayer` is created when the composable enters composition and released
 * when it leaves. A new URL reloads and prepares that same player without recreating it. The view
 * hides the next, previous, fast-forward, rewind, shuffle and subtitle buttons. Its height is two
 * thirds of the screen width.
 */
package com.lanbetor.gallery

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@Composable
@OptIn(UnstableApi::class)
fun VideoPlayer(
    videoUrl: String,
) {
    val context = LocalContext.current

    // Remembered without keys, so the same player instance serves every URL until disposal.
    val videoPlayer = remember { ExoPlayer.Builder(context).build() }

    val mediaItem = remember(videoUrl) { MediaItem.fromUri(videoUrl) }
    // Keyed on the media item, so a new URL replaces the item and prepares the player again.
    LaunchedEffect(mediaItem) {
        videoPlayer.setMediaItem(mediaItem)
        videoPlayer.prepare()
    }

    // The `Unit` key means this fires only when the composable leaves composition, not on URL
    // changes.
    DisposableEffect(Unit) {
        onDispose {
            videoPlayer.release()
        }
    }

    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp

    // `factory` runs once, so the buttons configured here are not reapplied on recomposition. For
    // example, a 360dp-wide screen gives a height of 240dp, a 3:2 box.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                player = videoPlayer

                setShowNextButton(false)
                setShowPreviousButton(false)
                setShowFastForwardButton(false)
                setShowRewindButton(false)
                setShowShuffleButton(false)

                setShowSubtitleButton(false)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height((screenWidth.value / 1.5).dp)
    )
}
