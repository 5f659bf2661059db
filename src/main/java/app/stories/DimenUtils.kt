/*
 * Converts dp to pixels with the display density, truncating: 3 dp at density 2.75 gives 8.
 */
package app.stories

import android.content.Context
import android.util.TypedValue

object DimenUtils {
    fun dpToPx(context: Context, dp: Int): Int? =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
}
