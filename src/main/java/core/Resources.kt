package core

import com.sydemex.dealstogo.R

object ResourceIds {
    val imageView = R.id.imageView
    val webView = R.id.webView
    val pager = R.id.pager
    val gestureOverlay = R.id.gestureOverlay
}

object ResourceLayouts {
    val activityCyteZoHandler = R.layout.cytezo_activity_handler
    val storyViewer = R.layout.cytezo_story_viewer
    val slider = R.layout.cytezo_slider
}
