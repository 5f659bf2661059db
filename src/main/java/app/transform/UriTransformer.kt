package app.transform

import android.net.Uri

/**
 * Turns a [Uri] into the one to load, given the widget's configuration.
 */
interface UriTransformer {
    /**
     * widgetConfig is untyped and may be null.
     */
    fun transform(uri: Uri, widgetConfig: Any?): Uri
}
