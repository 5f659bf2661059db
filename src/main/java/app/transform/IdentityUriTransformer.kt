package app.transform

import android.net.Uri

/**
 * Identity URI transformer — returns the input [Uri] unchanged.
 */
object IdentityUriTransformer : UriTransformer {

    /**
     * Returns [uri] without modification.
     *
     * @param uri Input URI.
     * @param widgetConfig Unused context object.
     */
    override fun transform(uri: Uri, widgetConfig: Any?): Uri = uri
}
