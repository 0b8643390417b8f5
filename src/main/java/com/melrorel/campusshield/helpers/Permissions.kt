package com.melrorel.campusshield.helpers

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun Context.isPermissionGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

// The same check in plain-function form; the JVM name keeps it apart from the extension.
@JvmName("isPermissionGrantedTo")
fun isPermissionGranted(context: Context, permission: String): Boolean {
    return context.isPermissionGranted(permission)
}
