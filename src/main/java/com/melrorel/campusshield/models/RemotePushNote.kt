package com.melrorel.campusshield.models

/**
 * The data payload of a push message. polygons is the mass note's area, as sent.
 */
data class RemotePushNote(
    val id: Int,
    val message: String,
    val type: String,
    val sessionId: String?,
    val polygons: String?
)
