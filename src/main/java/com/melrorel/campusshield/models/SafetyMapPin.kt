/*
 * A pin's latitude and longitude, with an optional title for its label.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SafetyMapPin(
    val title: String? = null,
    val latitude: Double,
    val longitude: Double
)
