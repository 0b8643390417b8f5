package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * attachmentIds is the comma-separated list of the uploaded files' ids; blank when none were saved.
 */
@JsonClass(generateAdapter = true)
data class AttachmentResponse(
    val attachmentIds: String? = null
)
