package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * The JSON sent to the hub's "MobilePanic".
 */
@JsonClass(generateAdapter = true)
data class Panic(
    val institutionId: Int,
    val longitude: Double,
    val latitude: Double,
    val bssid: String,
    val fullName: String?,
    val email: String,
    val phone: String?,
    val uuid: String?,
    val pin: String?,
    val token: String?,
    val panicType: Int
)
