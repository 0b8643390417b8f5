/*
 * Request body naming, by id, the emergency contact to remove.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoveEmergencyContactParams(
    val contactId: String?
)
