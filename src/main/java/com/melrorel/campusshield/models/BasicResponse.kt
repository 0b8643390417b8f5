package com.melrorel.campusshield.models

import com.squareup.moshi.Json

/**
 * The "success" key is bound to the backing field of success.
 */
data class BasicResponse(
    @field:Json(name = "success")
    val success: Boolean
)
