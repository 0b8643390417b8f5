package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * Sent with only the name, email and phone to CheckRegistrationDetails; the backend's answers fill
 * in the rest.
 */
@JsonClass(generateAdapter = true)
data class User(
    val id: Int? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val institutionId: Int? = null,
    val mobileAuthToken: String? = null,
    val securePin: String? = null,
    val userPhoto: String? = null
)
