package loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import unnamed.Logger
import java.net.URL
import java.util.concurrent.Executors

/** Loads story images off the main thread and sets them on their views. */
class ImageLoader private constructor() {
    /**
     * At most two images download at once, and later loads wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    fun load(url: String, imageView: ImageView) {
        // The tag holds the last URL asked for this view, and the posted result checks it before
        // setting.
        imageView.tag = url
        executor.execute {
            val bitmap: Bitmap? = try {
                // decodeStream gives null for data it cannot decode; in that case the view is left
                // as it is.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Logger.log("Image failed: $url $e")
                null
            }
            // A recycled view may show another story by now.
            if (bitmap != null) main.post { if (imageView.tag == url) imageView.setImageBitmap(bitmap) }
        }
    }

    companion object {
        /**
         * A single instance is created on first use, and its pool threads are never shut down
         * here.
         */
        private val shared by lazy { ImageLoader() }
        fun shared(): ImageLoader = shared
    }
}
