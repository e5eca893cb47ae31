/*
 * Shared helpers that turn a failed Retrofit call into an error DataWrapper. errorFromResponse
 * parses the JSON error body through convertResponse and joins its messages. If parsing fails, or
 * gives no message list, it falls back to the HTTP status. errorFromThrowable covers calls that
 * never got a response.
 */
package com.rallarel.SwingCatalyst.data.tools

import com.google.gson.Gson
import com.rallarel.SwingCatalyst.data.api.model.base.ErrorModel
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.base.Error

import retrofit2.Response

fun <T: Any, R: Any> Response<R>.errorFromResponse(): DataWrapper<T> {
    try {
        val error = convertResponse()
        error.errors?.let { errors ->
            val stringBuilder = StringBuilder()
            // Messages are joined with newlines and no trailing one, so ["Bad email", "Too short"]
            // becomes "Bad email\nToo short".
            for (i in errors.indices) {
                stringBuilder.append(errors[i])
                if (i != errors.size - 1) {
                    stringBuilder.append("\n")
                }
            }
            // The exception carries the raw body text, so the full server reply stays available
            // next to the joined messages.
            return DataWrapper(error = Error(code(), stringBuilder.toString(),
                RuntimeException("HTTP ${code()}: ${error.rawString}")))
        }
    } catch (exception: Exception) {
        // A read or parse failure is only logged, and control falls through to the status-code
        // fallback.
        exception.printStackTrace()
    }
    // Also reached when the body parses but errors is null.
    return DataWrapper(error = Error(code(), message(), RuntimeException("HTTP ${code()}")))
}

fun <T: Any> Throwable.errorFromThrowable(): DataWrapper<T> {
    // Code 0 marks a failure that has no HTTP status.
    return DataWrapper(error = Error(0, message, this))
}

@Throws(Exception::class)
fun Response<*>.convertResponse(): ErrorModel {
    if (errorBody() == null) {
        throw RuntimeException("Error body is null")
    } else {
        // string() consumes the error body stream, so rawString is the only later copy of the
        // text.
        return errorBody()!!.string().let { body ->
            if (body.isEmpty()) {
                throw RuntimeException("Failed to fetch response error body")
            } else Gson()
                .fromJson(body, ErrorModel::class.java)
                ?.also { model ->
                    model.rawString = body
                } ?: throw RuntimeException("Failed to parse string: $body")
        }
    }
}
