/*
 * Moshi model of an institution id and an email, both non-null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetUserListIdsParams(
    val institutionId: Int,
    val email: String
)
