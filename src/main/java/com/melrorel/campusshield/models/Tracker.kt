package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * type names what is tracked: "MobilePanic" or "MobileSafetyTimer".
 */
@JsonClass(generateAdapter = true)
data class Tracker(
    val sessionId: String,
    val longitude: Double,
    val latitude: Double,
    val bssid: String,
    val type: String,
    val email: String
)
