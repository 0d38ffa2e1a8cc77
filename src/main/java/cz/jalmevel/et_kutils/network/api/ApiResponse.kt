package cz.jalmevel.et_kutils.network.api

import retrofit2.Response
import java.io.IOException

/**
 * The outcome of a Retrofit call: a body, an empty reply (e.g. 204), or an error.
 * Not sealed, so callers' `when` statements may name only the cases they handle.
 */
abstract class ApiResponse<T> {
    companion object {
        fun <T> create(error: Throwable): ApiErrorResponse<T> = ApiErrorResponse(
            errorCode = null,
            errorMessage = error.message ?: "unknown error",
            isNetworkUnavailable = error is IOException
        )

        fun <T> create(response: Response<T>): ApiResponse<T> {
            return if (response.isSuccessful) {
                val body = response.body()
                if (body == null || response.code() == 204) {
                    ApiEmptyResponse()
                } else {
                    ApiSuccessResponse(body)
                }
            } else {
                // The error body text is the message; the HTTP status text when the body is empty.
                val msg = response.errorBody()?.string()
                val errorMsg = if (msg.isNullOrEmpty()) response.message() else msg
                ApiErrorResponse(response.code(), errorMsg ?: "unknown error")
            }
        }
    }
}

/**
 * A successful reply without a body.
 */
class ApiEmptyResponse<T> : ApiResponse<T>()

data class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

/**
 * [errorCode] is the HTTP status, null when no reply came; [isNetworkUnavailable] is true when the
 * call failed on the connection.
 */
data class ApiErrorResponse<T>(
    val errorCode: Int?,
    val errorMessage: String,
    val isNetworkUnavailable: Boolean = false
) : ApiResponse<T>()
