/*
 * Holds an institution's chat toggles, branding colors and identity, parsed from JSON by Moshi's
 * generated adapter.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * Omitted JSON keys take these defaults: fixed hex colors, institutionId 0, Guest Institute;
 * isSelectedForRegistration stays mutable for later selection.
 */
@JsonClass(generateAdapter = true)
data class InstitutionSettings(
    val counselorChat: Boolean = false,
    val emergencyChat: Boolean = false,
    val tipChat: Boolean = false,
    val headerLogo: String? = null,
    val hexColorEmergency: String = "#ff0000",
    val hexColorPrimary: String = "#0000ff",
    val hexColorHeader: String? = null,
    val colorStyleInverted: Boolean = false,
    val institutionId: Int = 0,
    val institutionName: String = "Guest Institute",
    val emergencySliderEnabled: Boolean = true,
    var isSelectedForRegistration: Boolean = false


)
