package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * A resource opens its url, or else its file under the resources folder.
 */
@JsonClass(generateAdapter = true)
data class Resource(
    val title: String,
    val url: String? = null,
    val file: String? = null,
    val categoryName: String? = null,
    val organizationName: String? = null,
    val main: Boolean = false
)
