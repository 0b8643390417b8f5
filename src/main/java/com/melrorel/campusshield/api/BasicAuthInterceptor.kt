package com.melrorel.campusshield.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds an Authorization header made of the user and password to every request.
 */
 class BasicAuthInterceptor(private val user: String, private val password: String) : Interceptor{
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any Authorization header already on the request; the value is the
        // user, one space, then the password, for example "911Auth abc123".
        val authenticatedRequest = chain.request()
            .newBuilder()
            .header("Authorization", user + " " + password)
            .build()
        return chain.proceed(authenticatedRequest)
    }
}
