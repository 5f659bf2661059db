/*
 * Starts WebViewActivity with the URL in the "extra_url" extra. A null URL starts nothing.
 */
package app.stories

import android.content.Context
import android.content.Intent
import android.os.Build
import com.calbedex.android_sdk.ui.view.WebViewActivity

class WebViewLauncher(private val context: Context) {

    fun openUrl(url: String?) {
        if (url != null) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The flag is added only on API 30 and above, where it exists.
                    flags = flags or Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT
                }
                putExtra("extra_url", url)
            }
            context.startActivity(intent)
        }
    }

}
