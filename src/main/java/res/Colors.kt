package res

import com.sydemex.dealstogo.R

object Colors {
    val pressedOverlay = R.color.cytezo_pressed_overlay
}
