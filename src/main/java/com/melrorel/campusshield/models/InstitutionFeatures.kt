/*
 * Holds one feature tile's data, read from JSON by Moshi's generated adapter; invertedTileColor
 * alone is mutable.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InstitutionFeatures(
    val feature: String,
    val label: String,
    val icon: String? = null,
    val index: Int,
    val url: String? = null,
    val phone: String? = null,
    var invertedTileColor: Boolean = false
)
