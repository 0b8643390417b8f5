/*
 * Turns any failure thrown while the rest of the OkHttp chain runs into a made-up response, so the
 * caller gets a Response object instead of an exception.
 */
package com.melrorel.campusshield.api

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

class ConnectionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        var response: Response
        try {
            response = chain.proceed(request)
        }
        catch(ex: Throwable){
            // Every Throwable ends up here. The response built below has code 418, an empty
            // text/html body and the original request attached, so isSuccessful is false for
            // callers.
            println("Connection Intercepter: ${ex.message}")
            //Return a dummy response
            response = Response.Builder()
                .code(418)
                .protocol(Protocol.HTTP_2)
                .message("Dummy response")
                .body(
                    ResponseBody.create(
                        MediaType.get("text/html; charset=utf-8"),
                        ""))

                    .request(chain.request()).build()
        }
        return response
    }
}
