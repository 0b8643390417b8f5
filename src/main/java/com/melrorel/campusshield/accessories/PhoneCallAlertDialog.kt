package com.melrorel.campusshield.accessories

import androidx.fragment.app.DialogFragment

/**
 * phoneNumber is held only as a constructor property, not in the arguments Bundle.
 */
class PhoneCallAlertDialog(private val phoneNumber: String) : DialogFragment() {
}
