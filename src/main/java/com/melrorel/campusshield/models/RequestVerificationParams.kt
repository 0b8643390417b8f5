package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * type is "email" or "phone": where the code is sent.
 */
@JsonClass(generateAdapter = true)
data class RequestVerificationParams(
    val type: String
)
