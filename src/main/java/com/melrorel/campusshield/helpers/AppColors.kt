/*
 * Reads the institution settings from the app's private shared preferences once, at construction.
 * It exposes their primary and emergency hex colour strings as read-only properties, so a new
 * instance is needed to see later changes to the stored settings.
 */
package com.melrorel.campusshield.helpers

import android.content.Context
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.InstitutionSettings

class AppColors(context: Context) {
    private var primaryColor : String = APP_COLOR_PRIMARY
    private var emergencyColor : String = APP_COLOR_EMERGENCY
    private var institutionSettings = InstitutionSettings()
    init {
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val institutionSettingsString = sharedPref.getString(context.getString(R.string.institution_settings),"")
        institutionSettings = Store().deserializeInstitutionSettings(institutionSettingsString)
        // The constant defaults only seed the fields; these assignments always replace both with
        // whatever the deserialized settings hold.
        primaryColor = institutionSettings.hexColorPrimary
        emergencyColor = institutionSettings.hexColorEmergency
    }
    val appColorPrimary: String
        get() = primaryColor
    val appColorEmergency: String
        get() = emergencyColor
}
