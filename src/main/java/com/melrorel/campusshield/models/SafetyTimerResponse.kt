/*
 * Carries a timer's id together with a session id.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SafetyTimerResponse(
    val sessionId: String?,
    val timerId: Int
)
