/*
 * Moshi JSON model of a verification result: a required success flag and an optional guid.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerificationAttempt(
    val success: Boolean,
    val guid: String?
)
