package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * profilePath is relative to the profile pictures' folder.
 */
@JsonClass(generateAdapter = true)
data class ProfilePicUploadResponse(
    val profilePath: String? = null
)
