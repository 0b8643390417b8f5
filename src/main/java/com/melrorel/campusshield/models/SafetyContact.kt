package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * id is null until the backend has stored the contact. hasBeenChecked marks the contacts picked
 * for a safety timer.
 */
@JsonClass(generateAdapter = true)
data class SafetyContact(
    val id: String? = null,
    val contactFullName: String? = null,
    val contactPhone: String? = null,
    var hasBeenChecked: Boolean = false
)
