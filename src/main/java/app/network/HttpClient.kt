/*
 * Sends one HTTPS request per call and returns the whole response body as one string. sendRequest
 * joins baseUrl and path, adds the playback query strings and parameters through the two append
 * helpers, then adds fixed paging parameters. It opens a connection wrapped by FS, applies the
 * timeouts and headers, and turns error status codes into IOException. Callers set baseUrl and the
 * timeouts before calling; each call opens and disconnects its own connection.
 */
package app.network

import com.fullstory.FS
import errors.NetworkUnavailableException
import playback.StoryPlaybackInfo
import unnamed.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection

class HttpClient {
    /**
     * Joined to path by plain concatenation, with no separator added.
     */
    var baseUrl = ""
    /**
     * Milliseconds, as passed to setReadTimeout and setConnectTimeout.
     */
    var readTimeout = 10000
    var connectTimeout = 10000

    /**
     * The query is added as given, without encoding; "&" is used when url already has "?". For
     * example, "a?x=1" with "y=2" gives "a?x=1&y=2", and a null or empty query returns url
     * unchanged.
     */
    fun appendQueryParam(url: String, query: String?): String {
        return if (!query.isNullOrEmpty()) {
            "$url${if (url.contains("?")) "&" else "?"}$query"
        } else {
            url
        }
    }

    fun appendQueryParams(url: String, params: Map<String, String>?): String {
        return if (!params.isNullOrEmpty()) {
            // Keys and values are URL-encoded and joined. For example, {k=v, m=a b} gives
            // "k=v&m=a+b".
            val query = params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
            if (url.contains("?")) "$url&$query" else "$url?$query"
        } else {
            url
        }
    }

    @Throws(IOException::class, NetworkUnavailableException::class)
    fun sendRequest(
        httpMethod: HttpMethod,
        path: String,
        playbackInfo: StoryPlaybackInfo? = null,
        contentType: String = "application/json"
    ): String {
        var connection: HttpsURLConnection? = null
        try {
            // Added after the playback parameters, so every URL ends with "page=1&size=50" in this
            // insertion order.
            val queryParams = mapOf(
                "page" to "1",
                "size" to "50"
            )

            var url = baseUrl + path
            url = appendQueryParam(url, playbackInfo?.adsQuery())
            url = appendQueryParam(url, playbackInfo?.placementQuery())
            url = appendQueryParams(url, playbackInfo?.queryParams())
            url = appendQueryParams(url, queryParams)

            val urlObject = URL(url)

            Logger.log("URL:$urlObject")

            // The cast fails with ClassCastException unless the URL opens an HTTPS connection.
            connection = FS.urlconnection_wrapInstance(urlObject.openConnection()) as HttpsURLConnection

            connection.setReadTimeout(readTimeout)
            connection.setConnectTimeout(connectTimeout)
            connection.setRequestMethod(httpMethod.value())
            connection.setRequestProperty("Accept", "*/*")
            connection.setRequestProperty("Content-Type", contentType)

            // Reading responseCode sends the request, so the timeouts and headers must be set
            // before this line.
            val statusCode = connection.responseCode
            val statusMessage = connection.responseMessage

            Logger.log("HTTP RESPONSE - URL: $urlObject - Response code: $statusCode message: $statusMessage")

            // Codes below 400, including redirects, fall through and the body is read.
            when {
                statusCode in 400..499 -> throw IOException("Invalid request")
                statusCode >= 500 -> throw IOException("Server error")
            }

            val rd = BufferedReader(
                    InputStreamReader(connection.inputStream)
            )
            val sb = StringBuffer()
            var line: String?
            while (rd.readLine().also { line = it } != null) {
                sb.append(line)
            }
            rd.close()
            return sb.toString()
        } catch (e: UnknownHostException) {
            // Only a failed host lookup is converted; other IOExceptions pass to the caller
            // unchanged.
            throw NetworkUnavailableException(e)
        } finally {
            // Runs on success and on every exception, including the status-code ones above.
            connection?.disconnect()
        }
    }

    companion object {
        fun create(): HttpClient {
            return HttpClient()
        }
    }
}
