/*
 * Wrappers that keep a JSON or network failure as the cause.
 */
package errors

import org.json.JSONException

class JsonDecodeException(cause: JSONException) : Exception(cause)

class NetworkUnavailableException(cause: Exception) : Exception(cause)
