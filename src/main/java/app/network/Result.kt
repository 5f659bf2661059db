package app.network

import status.ResultStatus

/**
 * A class representing the result of a network request.
 */
open class Result<out T>(
    val value: T? = null,
    val error: Exception? = null,
    val status: ResultStatus
) {
    /**
     * Success always has a null error, and Failure always has a null value.
     */
    class Success<out T>(value: T) : Result<T>(value, error = null, status = ResultStatus.SUCCESS)
    class Failure<out T>(error: Exception?) :
        Result<T>(error = error, value = null, status = ResultStatus.FAILED)
}
