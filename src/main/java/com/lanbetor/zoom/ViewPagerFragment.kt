/*
 * Hosts a horizontal pager of media pages built from a list of URLs and opens it at
 * initialPosition. Each URL gets a GIF, video or zoomable image page according to its file suffix.
 * Page changes and close-button clicks go to the ZoomEventListener, which must be set to receive
 * them. The fragment also serves as the VideoActionListener for its video pages, tinting the close
 * button white or black. Portrait orientation and the system bars are restored on close and on
 * destroy.
 */
package com.lanbetor.zoom

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.facebook.react.uimanager.ThemedReactContext
import com.lanbetor.R

class ViewPagerFragment (
    private var assetList: List<String> = emptyList(),
    private val reactContext: ThemedReactContext? = null,
    private val initialPosition: Int = 0
) : Fragment(), VideoActionListener {

    private var viewPager: ViewPager2? = null
    private var adapter: FragmentListAdapter? = null
    private var zoomListener: ZoomEventListener? = null
    private var closeButton: ImageView? = null

    fun getZoomListener(): ZoomEventListener? {
        return zoomListener
    }

    fun setZoomListener(zoomListener: ZoomEventListener) {
        this.zoomListener = zoomListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_view_pager, container, false)
        viewPager = view.findViewById(R.id.view_pager)
        // The adapter uses the child fragment manager only when an activity is attached; otherwise
        // it stays null, so no pages are added or shown.
        adapter = if (activity != null && activity?.supportFragmentManager != null) {
            FragmentListAdapter(childFragmentManager, lifecycle)
        } else {
            null
        }
        // The suffix checks are exact and case-sensitive, so "a.GIF" or "b.mp4?x=1" fall through
        // to the zoom image page.
        assetList.forEach { element ->
            when {
                element.endsWith(".gif") -> {
                    adapter?.addFragment(GifFragment(element))
                }
                element.endsWith(".mp4") -> {
                    adapter?.addFragment(VideoFragment(element, this))
                }
                else -> {
                    // Image pages get the pager so they can turn swiping off while the image is
                    // pinched or panned.
                    adapter?.addFragment(ZoomFragment(element, viewPager))
                }
            }
        }
        closeButton = view.findViewById(R.id.close)
        closeButton?.setOnClickListener {
            // Orientation is restored before the listener hears of the close.
            restoreOrientation()
            zoomListener?.onCloseEventFired()
        }

        viewPager?.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager?.adapter = adapter
        viewPager?.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                getZoomListener()?.onPageChange(position)
            }
        })
        viewPager?.setCurrentItem(initialPosition, false)
        return view
    }

    private fun restoreOrientation() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.window?.insetsController
                ?.show( WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        }
    }

    override fun onDestroy() {
        restoreOrientation()
        super.onDestroy()
    }

    override fun applyTint(tinted: Boolean) {
        if(tinted) {
            closeButton?.setColorFilter(Color.WHITE)
        } else {
            // Leaves the tint unchanged when no context is attached.
            val color = context?.getColor(R.color.black) ?: return
            closeButton?.setColorFilter(color)
        }
    }
}
