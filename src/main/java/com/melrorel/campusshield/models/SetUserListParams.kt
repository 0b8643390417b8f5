/*
 * The full set of list ids to save for a user at an institution.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SetUserListParams(
    val institutionId: Int,
    val email: String,
    val listIds: List<Int>
)
