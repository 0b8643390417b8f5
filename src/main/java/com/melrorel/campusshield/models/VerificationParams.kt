/*
 * Moshi JSON model of verification parameters; token, app and device fields are required, while
 * userId, authToken, lastActivityLocation and pushToken may be null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerificationParams(
    val type: String,
    val token: String,
    val signIn: Boolean,
    val appName: String,
    val userId: Int?,
    val osName: String,
    val osVersion: String,
    val deviceName: String,
    val authToken: String?,
    val lastActivityLocation: String?,
    val pushToken: String?,
    val deviceId: String
)
