/*
 * Shows one animated GIF as a pager page: it inflates the page layout and, when a URL is given,
 * has Glide load it as a GIF into the page's image view; with no URL the page stays empty.
 */
package com.lanbetor.zoom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.lanbetor.R

class GifFragment (
    private val imageUrl: String? = null
) : Fragment(){
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.view_pager_gif_image, container, false)

        val imageView = view.findViewById<ImageView>(R.id.gif_image_view)
        imageUrl?.let {
            Glide.with(this)
                .asGif()
                .load(it)
                .into(imageView)
        }

        return view
    }
}
