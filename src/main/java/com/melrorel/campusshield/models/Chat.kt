/*
 * Moshi model for one chat message; created may be null, and sessionId can be reassigned after
 * construction.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Chat(
      val message: String,
      val user_type: String,
      val mobileUserId: Int,
      val created: String?,
      var sessionId: String,
      val type: String
)
