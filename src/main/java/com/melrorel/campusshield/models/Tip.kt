package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * attachmentIds is the comma-separated list UploadFiles returned, empty without attachments.
 */
@JsonClass(generateAdapter = true)
data class Tip(
    val message: String,
    val anonymous: Boolean,
    val categoryName: String,
    val categoryId: Int,
    val attachmentIds: String,
    val institutionId: Int,
    val userId: Int,
    val fullName: String?,
    val email: String?,
    val phone: String?
)
