/*
 * Moshi-serialized body holding one boolean read from the JSON "success" key.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BasicResponse(
    @field:Json(name = "success")
    val success: Boolean
)
