package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * Sent to GetChatRoom, and returned by SubmitTip with the new tip's chat session.
 */
@JsonClass(generateAdapter = true)
data class GetChatRoomParams(
    val sessionId: String?
)
