/*
 * Gives videos in a WebView a black placeholder poster, and paints the WebView's background black
 * when a page asks to open a new window.
 */
package app.stories

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class VideoChromeClient : WebChromeClient() {

    private val posterLock = Any()
    private lateinit var defaultPoster: Bitmap

    override fun getDefaultVideoPoster(): Bitmap? {
        // This is double-checked locking. The outer check skips the lock once the poster exists,
        // and the inner check stops two threads from both building it.
        if (!this::defaultPoster.isInitialized) {
            synchronized(posterLock) {
                if (!this::defaultPoster.isInitialized) {
                    // A 10×10 black bitmap is drawn once and returned on every later call.
                    val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
                    val paint = Paint().apply { color = Color.BLACK }
                    val canvas = Canvas(bitmap)
                    canvas.drawRect(0f, 0f, 10f, 10f, paint)
                    defaultPoster = bitmap
                }
            }
        }
        return defaultPoster
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        view?.setBackgroundColor(Color.BLACK)
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }
}
