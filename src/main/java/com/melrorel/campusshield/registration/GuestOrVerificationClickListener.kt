/*
 * Routes a dialog button press to the activity's guest warning when isGuest is true, otherwise
 * straight on to verification.
 */
package com.melrorel.campusshield.registration

import android.content.DialogInterface

internal class GuestOrVerificationClickListener(private val activity: RegistrationActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if(activity.isGuest){
            activity.guestAlert()
        } else{
            activity.continueToVerification()
        }
    }
}
