/*
 * Sets up the application process: on start it initializes the ThreeTen date-time backport, moves
 * a login from a legacy preferences file into the current one, and then refreshes cached
 * institution settings from the API. The order in onCreate matters, because the migration can
 * write the institution id that the settings fetch then reads from the same preferences file. The
 * fetch runs in a background coroutine, stores the serialized settings and the logo URL, and sends
 * a local "refresh-settings" broadcast. applicationContext() returns the instance that was set
 * during construction.
 */
package com.melrorel.campusshield

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication

import com.google.firebase.FirebaseApp
import com.jakewharton.threetenabp.AndroidThreeTen
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class App: MultiDexApplication() {

    /**
     * Runs at construction, before onCreate. If no App has been constructed yet, the cast in
     * applicationContext() fails because instance is still null.
     */
    init {
        instance = this
    }

    companion object {
        private var instance: App? = null
        fun applicationContext() : App {
            return instance as App
        }
    }

    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this)
        // This must run before getInstitutionSettings so that a migrated institution id is already
        // saved when the fetch reads it.
        checkForLegacyUser()
        getInstitutionSettings()
        println("Initialize FirebaseApp")
        FirebaseApp.getApps(this)
    }


    private fun getInstitutionSettings() {
        val api = MelroRelApiService.getMelroRelApi()
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val cachedAuth = sharedPref.getString(getString(R.string.mobile_auth_token), "")
        // The cached token is configured before any request is launched. A null or blank value
        // skips it, so the request goes out without it.
        if(!cachedAuth.isNullOrBlank()) {
            try {
               MelroRelApiService.configureMobileAuthToken(cachedAuth)
            } catch(exception: Exception) {
                // A failure is only printed, and the settings fetch below still proceeds.
                println(exception.message)
            }
        }

        // A stored value of 0 means no institution is known. The migration also writes 0 for an
        // unparsable id, so in both cases the fetch is skipped.
        val cachedInstId = sharedPref.getInt(getString(R.string.institution_id), 0)
        if(cachedInstId != 0){
            // The coroutine is not tied to any lifecycle, so onCreate returns before the settings
            // arrive.
            GlobalScope.launch {
                val handler = ApiResultHandler()

                val descriptorText = "Error Gathering Institution Settings"

                val settings = handler.safeApiCall(
                    { api.getInstitutionSettingsAsync(cachedInstId).await() },
                    descriptorText
                )

                // A null result leaves the cached settings and logo URL unchanged and sends no
                // broadcast.
                if(settings != null) {
                    val settingsSerialized = Store().serializeInstitutionSettings(settings)

                    val logoPath = settings.headerLogo
                    // A headerLogo of "a.png" gives BASE_URL, then PATH_TO_HEADER_LOGO, then
                    // "a.png". A null or blank logo stores "".
                    val logoUrl = if(!logoPath.isNullOrBlank()){ "$BASE_URL$PATH_TO_HEADER_LOGO${logoPath}" }else {""}

                    with(sharedPref.edit()) {
                        putString(getString(R.string.institution_settings), settingsSerialized)
                        putString(getString(R.string.institution_logo_url), logoUrl)
                        apply()
                    }

                    // Receivers must register for this exact action string to reload the settings.
                    val refreshIntent = Intent("refresh-settings")

                    LocalBroadcastManager.getInstance(this@App).sendBroadcast(refreshIntent)
                }
            }
        }
    }

    private fun checkForLegacyUser(){
        println("Start legacy user check")
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val isLoggedIn = sharedPref.getBoolean(getString(R.string.is_logged_in), false)

        // Migration happens only when the current file has no login, so existing current data is
        // never overwritten.
        if(!isLoggedIn) {
            val sp = getSharedPreferences(getString(R.string.legacy_preference_file_key), Context.MODE_PRIVATE)
            val isLoggedInLegacy = sp.getBoolean(getString(R.string.legacy_is_login), false)

            if(isLoggedInLegacy) {
                val first = sp.getString(getString(R.string.legacy_first_name), "")
                val last = sp.getString(getString(R.string.legacy_last_name), "")
                val phone = sp.getString(getString(R.string.legacy_phone), "")
                val email = sp.getString(getString(R.string.legacy_email), "")
                val pin = sp.getString(getString(R.string.legacy_pin), "")
                val pic = sp.getString(getString(R.string.legacy_profile_pic_url), "")
                val instId = sp.getString(getString(R.string.legacy_institute_id), "")
                // A missing or non-numeric legacy id becomes 0.
                val instIdInt = instId?.toIntOrNull() ?: 0

                println("firstname: $first, lastname: $last, phone: $phone, email: $email, profilepic: $pic, instId: $instId, instIdInt: $instIdInt")

                with(sharedPref.edit()) {
                    // Parts that are missing are stored as "", so a first name "A" with no last
                    // name gives "A " with a trailing space.
                    putString(getString(R.string.full_name), "$first $last")
                    putString(getString(R.string.profile_pic_url), pic)
                    putString(getString(R.string.phone), phone)
                    putString(getString(R.string.email), email)
                    putString(getString(R.string.secure_pin), pin)
                    putInt(getString(R.string.institution_id), instIdInt)
                    putBoolean(getString(R.string.is_logged_in), true)
                    apply()
                }

                // Clearing the legacy flag stops the migration from running again on the next
                // start.
                with(sp.edit()){
                    putBoolean(getString(R.string.legacy_is_login), false)
                    apply()
                }

                println("End legacy user migration")
            }
        }
    }
}
