package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * id is 0 until StartSafetyTimer answers with the timer's id. contactIds is comma-separated and
 * duration is in minutes.
 */
@JsonClass(generateAdapter = true)
data class SafetyTimer(
    var id: Int,
    val institutionId: Int,
    val userId: Int,
    val fullName: String?,
    val phone: String?,
    val contactIds: String,
    val duration: Int,
    val latitude: Float,
    val longitude: Float,
    val description: String
)
