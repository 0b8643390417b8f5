package com.melrorel.campusshield.helpers

import android.text.TextUtils
import android.util.Patterns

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
