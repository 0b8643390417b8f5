/*
 * Request body that carries only the institution's id.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RequestAppParams(
    val institutionId: Int
)
