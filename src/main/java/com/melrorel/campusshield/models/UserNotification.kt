/*
 * Moshi JSON model of one notification; id and icon may be null, other fields are required.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserNotification(
    val message: String,
    val notificationType: String,
    val title: String,
    val id: Int?,
    val icon: String?,
    val date: String
)
