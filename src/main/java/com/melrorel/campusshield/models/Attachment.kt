package com.melrorel.campusshield.models

import android.graphics.Bitmap
import android.net.Uri

/**
 * A photo or video picked for a tip: type is "image" or "video", uri the local file to upload.
 * thumbnail is null when no video frame could be read.
 */
data class Attachment(
    val type: String,
    val thumbnail: Bitmap?,
    val uri: Uri
)
