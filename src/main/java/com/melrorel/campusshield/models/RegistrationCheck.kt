/*
 * A registration check's answer; missing flags default to false and matchingInstitutions to zero.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegistrationCheck(
    val success: Boolean,
    val shouldSignIn: Boolean = false,
    val verifyEmail: Boolean = false,
    val newAccount: Boolean = false,
    val updateEmail: Boolean = false,
    val matchingInstitutions: Int = 0
)
