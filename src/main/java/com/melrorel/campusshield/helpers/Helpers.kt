package com.melrorel.campusshield.helpers

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * Both validators reject empty input and require the whole string, not a substring, to match the
 * pattern.
 */
fun validateEmail(email: String): Boolean {
    if(!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches())
        return true
    return false
}
fun validatePhone(phone: String): Boolean {
    if(!TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone).matches())
        return true
    return false
}

fun showSnackBar(message: String, view: View) {
    Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction("Action", null).show()
}

/**
 * Turns a camera photo upright: the bitmap is rotated by the EXIF orientation of the file at path.
 * A photo without that tag comes back as it is.
 */
fun correctImageOrientations(path: String, bitmap: Bitmap): Bitmap {
    val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    val degrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bitmap
    }
    val matrix = Matrix()
    matrix.postRotate(degrees)
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/** Null when the provider gives no row, no DATA column or no path. */
fun getFilePathFromContentUri(selectedUri: Uri, contentResolver: ContentResolver): String? {
    val filePath: String?
    val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA)

    val cursor = contentResolver.query(selectedUri, filePathColumn, null, null, null) ?: return null
    cursor.use {
        // Only the first row is read, since a single item uri gives one row.
        if (!cursor.moveToFirst()) return null

        val columnIndex = cursor.getColumnIndex(filePathColumn[0])
        filePath = if (columnIndex < 0) null else cursor.getString(columnIndex)
    }
    return filePath
}
