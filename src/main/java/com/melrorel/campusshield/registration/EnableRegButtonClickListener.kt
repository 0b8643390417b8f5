/*
 * Re-enables the register button of the given RegistrationActivity whenever any button of the
 * dialog it listens to is pressed.
 */
package com.melrorel.campusshield.registration

import android.content.DialogInterface
import android.widget.Button

import com.melrorel.campusshield.R

internal class EnableRegButtonClickListener(private val activity: RegistrationActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.findViewById<Button>(R.id.regButton).isEnabled = true
    }
}
