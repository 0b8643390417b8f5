package com.melrorel.campusshield.accessories

import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * phoneNumber is kept in the arguments Bundle, so the system can recreate the dialog with its
 * no-argument constructor.
 */
class PhoneCallAlertDialog() : DialogFragment() {
    constructor(phoneNumber: String) : this() {
        arguments = Bundle().apply { putString("phoneNumber", phoneNumber) }
    }

    private val phoneNumber: String get() = requireArguments().getString("phoneNumber") ?: ""
}
