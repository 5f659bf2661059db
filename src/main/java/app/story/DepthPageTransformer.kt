package app.story

import android.view.View
import androidx.viewpager2.widget.ViewPager2

/**
 * Turns pages like the faces of a cube: each page hinges on the edge it shares with its neighbour.
 */
internal class DepthPageTransformer : ViewPager2.PageTransformer {
  val cameraDistanceFactor: Float = 8.0f

  override fun transformPage(page: View, position: Float) {
    val height = page.height.toFloat()

    // Camera distance scales with page height so the 3D rotation looks the same on any screen; 800
    // px gives 6400.
    page.cameraDistance = height * cameraDistanceFactor

    when {
      // A page leaving to the left hinges on its right edge, and one entering hinges on its left
      // edge.
      position < 0 -> {
        page.pivotX = page.width.toFloat()
        page.pivotY = height / 2f
      }

      else -> {
        page.pivotX = 0f
        page.pivotY = height / 2f
      }
    }

    when {
      position < -1 -> { // [-Infinity,-1)
        // This page is way off-screen to the left.
        page.alpha = 0f
      }
      position <= 1 -> { // [-1,1]
        page.alpha = 1f
        // Rotation runs linearly from -90° at -1 to +90° at +1, so position 0.5 gives 45°.
        page.rotationY = 90 * position
      }
      else -> { // (1,+Infinity]
        // This page is way off-screen to the right.
        page.alpha = 0f
      }
    }
  }
}
