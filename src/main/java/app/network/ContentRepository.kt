package app.network

import core.AppHolder
import core.ErrorEvent
import errors.JsonDecodeException
import errors.NetworkUnavailableException
import models.Monetization
import models.Widget
import playback.StoryPlaybackInfo
import entity.StoryGroup
import java.net.UnknownHostException
import org.json.JSONException
import org.json.JSONObject

/**
 * Class ContentRepository: Fetch the Monetization, Widget and Base Template
 * from the Api.
 */
class ContentRepository {

    /**
     * Built for each request, so baseUrl follows AppHolder (a later initialize with another server
     * is seen). Reads time out after 5 s instead of the 10 s default.
     */
    private val api get() = HttpClient.create().apply {
        baseUrl = AppHolder.getInstance().baseUrl
        readTimeout = 5000
        connectTimeout = 10000
    }

    /**
     * Fetches the Mobile Base Template.
     *
     * @return A [Result] object containing the Base Template string or an error.
     */
    fun fetchBaseTemplate(): Result<String> {
        // Every exception becomes a Failure. Nothing is reported to the error listener here,
        // unlike the other fetches.
        return try {
            val url =
                "stories/${AppHolder.getInstance().appId}/base-template/mobile"

            val result = api.sendRequest(HttpMethod.GET, url)
            Result.Success(result)
        } catch (e: Exception) {
            Result.Failure(e)
        }
    }

    /**
     * Fetches and decodes the Mobile Monetize JSON.
     *
     * @param id The identifier reported with errors.
     * @return A [Result] object containing the Monetization or an error.
     */
    suspend fun fetchMonetizeItems(
        id: Long?,
        storyGroup: StoryGroup
    ): Result<Monetization> {
        return try {
            val url =
                "monetize/v1/${
                    AppHolder.getInstance().appId
                }/items?expand=html&provider=${storyGroup.adProvider().key()}"
            val result = api.sendRequest(HttpMethod.GET, url)
            val json = JSONObject(result)
            val monetize = Monetization.fromJson(json)
            Result.Success(monetize)
        } catch (e: JSONException) {
            // errorListener may be null. Then the error is only returned, not reported.
            AppHolder.getInstance().errorListener()?.onError(
                ErrorEvent(
                    ErrorEvent.Type.REMOTE_DECODE_FAILURE,
                    ErrorEvent.Source.ADS,
                    id,
                    "JSON Parsing failed",
                    e
                )
            )
            Result.Failure(JsonDecodeException(e))
        } catch (e: UnknownHostException) {
            AppHolder.getInstance().errorListener()?.onError(
                ErrorEvent(
                    ErrorEvent.Type.NETWORK_ERROR,
                    ErrorEvent.Source.ADS,
                    id,
                    "Unknown host",
                    e
                )
            )
            Result.Failure(NetworkUnavailableException(e))
        } catch (e: Exception) {
            AppHolder.getInstance().errorListener()?.onError(
                ErrorEvent(
                    ErrorEvent.Type.NETWORK_ERROR,
                    ErrorEvent.Source.ADS,
                    id,
                    "Network error",
                    e
                )
            )
            Result.Failure(e)
        }
    }

    /**
     * Fetches and decodes the Mobile Widget JSON for a specific custom widget id.
     *
     * @return A [Result] object containing the Widget or an error.
     */
    suspend fun fetchCustomWidget(
        widgetId: Long?,
        playbackInfo: StoryPlaybackInfo
    ): Result<Widget> {
        return try {
            val url =
                "widgets/${
                    AppHolder.getInstance().appId
                }/widget/custom/$widgetId/mobile"

            // Only this request passes playbackInfo, so only it carries the playback query parts.
            val result = api.sendRequest(HttpMethod.GET, url, playbackInfo)
            val json = JSONObject(result)
            val widget = Widget.fromJson(json)
            Result.Success(widget)
        } catch (e: JSONException) {
            AppHolder.getInstance().errorListener()?.onError(
                ErrorEvent(
                    ErrorEvent.Type.REMOTE_DECODE_FAILURE,
                    ErrorEvent.Source.WIDGET,
                    widgetId,
                    "JSON Parsing failed",
                    e
                )
            )
            Result.Failure(JsonDecodeException(e))
        } catch (e: UnknownHostException) {
            AppHolder.getInstance().errorListener()?.onError(
                ErrorEvent(
                    ErrorEvent.Type.NETWORK_ERROR,
                    ErrorEvent.Source.WIDGET,
                    widgetId,
                    "Unknown host",
                    e
                )
            )
            Result.Failure(NetworkUnavailableException(e))
        } catch (e: Exception) {
            AppHolder.getInstance().errorListener()?.onError(
                ErrorEvent(
                    ErrorEvent.Type.NETWORK_ERROR,
                    ErrorEvent.Source.WIDGET,
                    widgetId,
                    "Network error",
                    e
                )
            )
            Result.Failure(e)
        }
    }

    companion object {
        private val instanceLazy = lazy {
            ContentRepository()
        }

        /**
         * lazy is synchronized by default, so every thread gets the same instance, created on the
         * first call.
         */
        fun getInstance(): ContentRepository = instanceLazy.value
    }
}
