package com.melrorel.campusshield.api

import retrofit2.Response

/**
 * Runs one API call and gives its body, or null on any failure: an error status (the 418
 * ConnectionInterceptor makes of a dead connection among them) or an exception. Failures are
 * printed after the caller's message.
 */
class ApiResultHandler {
    suspend fun <T : Any> safeApiCall(call: suspend () -> Response<T>, errorMessage: String): T? {
        return try {
            val response = call.invoke()
            if (response.isSuccessful) {
                response.body()
            } else {
                println("$errorMessage: ${response.code()} ${response.message()}")
                null
            }
        } catch (e: Exception) {
            println("$errorMessage: ${e.message}")
            null
        }
    }
}
