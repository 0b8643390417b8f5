/*
 * One notification list: its id and the name shown for it.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationList(
    val id: Int,
    val listName: String
)
