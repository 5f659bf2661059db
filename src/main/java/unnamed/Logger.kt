package unnamed

import android.util.Log

/** The SDK's log, under the tag "CyteZo". */
object Logger {
    private const val TAG = "CyteZo"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    /**
     * log and debug both write at debug level.
     */
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }
}
