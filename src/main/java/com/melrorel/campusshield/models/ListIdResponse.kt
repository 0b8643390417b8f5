/*
 * A list of integer ids, empty when the JSON omits the field.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ListIdResponse(
    val listIds: List<Int> = listOf()
)
