/*
 * Moshi model of four non-null fields, all of which are required when its adapter parses JSON.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfirmRegistrationParams(
    val institutionId: Int,
    val isNewAccount: Boolean,
    val deviceId: String,
    val updateByPhone: Boolean,
)
