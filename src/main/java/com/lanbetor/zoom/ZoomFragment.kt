package com.lanbetor.zoom

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lanbetor.R

class ZoomFragment  (
    private val imageUrl: String? = null,
    private val viewPager: ViewPager2? = null,
) : Fragment(){
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.view_pager_zoom_image, container, false)
        val imageView: ImageView = view.findViewById(R.id.zoom_image_view)

        // Load Image with Glide
        imageUrl ?: return view
        Glide.with(this)
            .load(imageUrl)
            .into(ZoomImageTarget(imageView))

        // While two or more fingers are down or the image can still scroll sideways, pager swiping
        // is turned off so the gesture goes to the image; otherwise swiping is re-enabled.
        imageView.setOnTouchListener { v, event ->
            if (event.pointerCount >= 2 ||
                v?.canScrollHorizontally(1) == true ||
                v?.canScrollHorizontally(-1) == true) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_POINTER_DOWN,
                    MotionEvent.ACTION_MOVE -> {
                        // Pinching or panning the image → prevent ViewPager from stealing
                        viewPager?.isUserInputEnabled = false
                        return@setOnTouchListener false // let the view handle the gesture
                    }

                    MotionEvent.ACTION_UP -> {
                        // All fingers are up → allow swipe again
                        viewPager?.isUserInputEnabled = true
                    }
                }
            } else {
                viewPager?.isUserInputEnabled = true
            }

            // Returning false lets every event reach the view's own handling, so it sees the whole
            // gesture from its first down.
            return@setOnTouchListener false
        }

        return view
    }

    // Custom Target to handle Glide Image Loading
    class ZoomImageTarget(private val imageView: ImageView) : CustomTarget<Drawable>() {
        @SuppressLint("SetTextI18n")
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            // When the image is ready, set it to the ImageView
            imageView.setImageDrawable(resource)
        }

        override fun onLoadCleared(placeholder: Drawable?) {
            // Optionally handle clearing state here
        }
    }
}
