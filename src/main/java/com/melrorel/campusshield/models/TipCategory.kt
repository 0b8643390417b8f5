/*
 * A tip category's id and the name shown for it.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TipCategory(
    val id: Int,
    val name: String
)
