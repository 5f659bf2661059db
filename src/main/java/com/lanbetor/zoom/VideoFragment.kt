/*
 * Plays one video in a pager page, using a media3 ExoPlayer inside a PlayerView, and drives the
 * activity's fullscreen mode from the player's fullscreen button. Entering fullscreen hides the
 * system bars, turns the window black and locks landscape; leaving it returns to portrait and
 * shows the bars again. Controller visibility is passed to the VideoActionListener as a tint flag.
 * Pausing leaves fullscreen, clears the tint and pauses playback. The player is built in
 * onCreateView and released in onDestroyView.
 */
package com.lanbetor.zoom

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.media3.ui.PlayerView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.lanbetor.R

class VideoFragment (
    private val videoUrl: String? = null,
    private val actionListener: VideoActionListener? = null,
) : Fragment(){
    private var playerView: PlayerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.view_pager_video_image, container, false)
        playerView = view.findViewById(R.id.player_view)

        // Without a URL the layout comes back with no player and no listeners.
        val url = videoUrl ?: return view
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        // Null when the fragment has no context yet, and then the view is left without a player.
        val player = context?.let { ExoPlayer.Builder(it).build() }
        player?.setMediaItem(mediaItem)
        player?.prepare()

        // Handle fullscreen toggle
        playerView?.setFullscreenButtonClickListener { fullscreen ->
            applyFullscreen(fullscreen)
        }

        playerView?.setShutterBackgroundColor(Color.WHITE)
        playerView?.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)

        // Tint is on while the controls are visible and off otherwise.
        playerView?.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if(visibility != View.VISIBLE)
                actionListener?.applyTint(false)
            else actionListener?.applyTint(true)
        })

        // On API 30 and above, when a status bar inset exists and landscape is requested, the
        // player gets 40 px of bottom padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.window?.decorView?.setOnApplyWindowInsetsListener { v, insets ->
                val statusBarHeight =
                    insets.getInsets(WindowInsets.Type.statusBars()).top

                if (statusBarHeight != 0) {
                    if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        playerView?.setPadding(0, 0, 0, 40)
                    }
                }

                // Passes the insets on to the view's default handling after the padding step.
                v.onApplyWindowInsets(insets)
            }
        }
        playerView?.setShowNextButton(false)
        playerView?.setShowPreviousButton(false)

        playerView?.player = player

        return view
    }

    /**
     * Clears padding first, so the bottom padding set by the insets listener does not carry over.
     */
    private fun applyFullscreen(fullscreen: Boolean) {
        playerView?.setPadding(0, 0, 0, 0)

        if (fullscreen) {
            // 🔹 Enter fullscreen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity?.window?.insetsController?.hide(
                    WindowInsets.Type.statusBars() or
                            WindowInsets.Type.navigationBars()
                )
            }

            activity?.window?.statusBarColor = Color.BLACK
            activity?.window?.navigationBarColor = Color.BLACK
            activity?.window?.decorView?.setBackgroundColor(Color.BLACK)

            // 🔒 Lock to landscape
            activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity?.window?.insetsController?.show(
                    WindowInsets.Type.statusBars() or
                            WindowInsets.Type.navigationBars()
                )
            }
        }
    }

    /**
     * Leaves fullscreen on destroy, so the activity returns to portrait with its bars shown even
     * when the page closes while fullscreen.
     */
    override fun onDestroy() {
        applyFullscreen(false)
        super.onDestroy()
    }

    override fun onPause() {
        // In fullscreen (landscape, set by applyFullscreen), the fullscreen button is clicked so
        // the player's own fullscreen state and the listener's restore stay consistent.
        if(activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            playerView?.findViewById<AppCompatImageButton>(androidx.media3.ui.R.id.exo_fullscreen)?.performClick()
        }
        actionListener?.applyTint(false)
        playerView?.player?.pause()

        super.onPause()
    }

    override fun onResume() {
        // Restores the tint only if the controller is fully shown, matching the visibility
        // listener.
        if(playerView?.isControllerFullyVisible() == true) {
            actionListener?.applyTint(true)
        }
        super.onResume()
    }

    override fun onDestroyView() {
        // The player built in onCreateView goes with its view.
        playerView?.player?.release()
        super.onDestroyView()
    }
}
