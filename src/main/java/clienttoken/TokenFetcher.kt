package clienttoken

import android.content.Context
import androidx.core.content.ContextCompat
import com.lanbetor.paypal.PaypalButtonViewManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Fetches a Braintree client token from the endpoint JavaScript gives: the response body is the
 * token. The request runs off the main thread; the token, or the failure, comes back on it.
 */
class TokenFetcher(
    private val context: Context,
    private val endpoint: String,
    private val manager: PaypalButtonViewManager,
) {
    fun fetch(onToken: (String) -> Unit) {
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // A separate thread, because network on the main thread throws
        // NetworkOnMainThreadException.
        thread(name = "TokenFetcher") {
            val result = runCatching {
                val connection = URL(endpoint).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    val code = connection.responseCode
                    // Any non-2xx status fails without reading the body; for example, 404 reaches
                    // onAuthorizationFailure as an IOException.
                    if (code !in 200..299) throw java.io.IOException("HTTP $code from $endpoint")
                    // Trimmed so that a trailing newline is not part of the token.
                    connection.inputStream.bufferedReader().use { it.readText() }.trim()
                } finally {
                    // Runs on success and on failure.
                    connection.disconnect()
                }
            }
            mainExecutor.execute {
                // Any failure, including a malformed URL or a timeout, goes to the manager; the
                // token goes to onToken.
                result.fold(onToken) { manager.onAuthorizationFailure(it.message ?: it.toString()) }
            }
        }
    }

    private companion object {
        /**
         * 15 s for connecting and 15 s for reading.
         */
        private const val TIMEOUT_MS = 15_000
    }
}
