/*
 * Drives the app's start-up through Application.onCreate and MainActivity under Robolectric,
 * against the shared Backend, which is reset before each test. The first two tests check how a
 * legacy login moves into the current preference file and the settings fetch that follows, which
 * ends in a local refresh-settings broadcast. The last two check where MainActivity sends a
 * logged-out user and how it draws the home screen for a logged-in one.
 */
package com.melrorel.campusshield

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.helpers.lightenColorBy
import com.melrorel.campusshield.main.HomeFragment
import com.melrorel.campusshield.registration.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/** Start-up and the launch gate, as the host starts the app. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend.shared()
    private lateinit var prefs: SharedPreferences

    @Before
    fun setUp() {
        // Resetting the backend first keeps users and data from an earlier test out of this one.
        backend.reset()
        prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    }

    @Test
    fun startUpMovesALegacyLoginAndCachesItsInstitutionsSettings() {
        // Writes the legacy preference file in its own shape, where the institute id is the string
        // "28".
        app.getSharedPreferences(app.getString(R.string.legacy_preference_file_key), Context.MODE_PRIVATE).edit()
            .putBoolean(app.getString(R.string.legacy_is_login), true)
            .putString(app.getString(R.string.legacy_first_name), "Avery")
            .putString(app.getString(R.string.legacy_last_name), "Quinn")
            .putString(app.getString(R.string.legacy_pin), "2468")
            .putString(app.getString(R.string.legacy_institute_id), "28")
            .commit()
        var refreshedWithSettings = false
        // The receiver records, at the moment the broadcast arrives, whether settings are already
        // stored, so the test also proves they were cached before the refresh was announced.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshedWithSettings = prefs.contains(app.getString(R.string.institution_settings))
            }
        }, IntentFilter("refresh-settings"))

        // Calling onCreate directly reruns start-up on the existing application with the legacy
        // preferences already in place.
        app.onCreate()

        assertTrue(prefs.getBoolean(app.getString(R.string.is_logged_in), false))
        // The legacy first and last names are joined with one space into full_name.
        assertEquals("Avery Quinn", prefs.getString(app.getString(R.string.full_name), null))
        assertEquals("2468", prefs.getString(app.getString(R.string.secure_pin), null))
        // The fetch finishes on another thread and its broadcast arrives through the main looper,
        // so the test waits and pumps the looper instead of asserting at once.
        waitUntil { refreshedWithSettings }
        val settings = Store().deserializeInstitutionSettings(prefs.getString(app.getString(R.string.institution_settings), null))
        assertEquals("#c75b12", settings.hexColorPrimary)
        // The logo URL is BASE_URL, then PATH_TO_HEADER_LOGO, then the logo file name from the
        // fetched settings.
        assertEquals("$BASE_URL$PATH_TO_HEADER_LOGO${settings.headerLogo}",
            prefs.getString(app.getString(R.string.institution_logo_url), null))
    }

    @Test
    fun startUpWithoutAnInstitutionFetchesNothing() {
        app.onCreate()
        // There is no event to wait for here, so a fixed pause gives any fetch time to land before
        // the test checks that nothing was stored.
        Thread.sleep(500)
        assertFalse(prefs.contains(app.getString(R.string.institution_settings)))
        assertFalse(prefs.getBoolean(app.getString(R.string.is_logged_in), false))
    }

    @Test
    fun aLoggedOutUserIsSentToRegistration() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no is_logged_in flag, MainActivity's next started activity is RegistrationActivity.
        assertEquals(RegistrationActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun aLoggedInUserSeesTheMainScreenInTheInstitutionsColoursAndIsAskedForLocation() {
        val settings = Store().serializeInstitutionSettings(
            Store().deserializeInstitutionSettings("""{"hexColorPrimary":"#c75b12","hexColorEmergency":"#b3261e"}"""))
        prefs.edit().putBoolean(app.getString(R.string.is_logged_in), true)
            .putString(app.getString(R.string.institution_settings), settings).commit()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // A null next activity means the logged-in user is not redirected.
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.pageFragment) is HomeFragment)
        assertEquals(ColorStateList.valueOf(Color.parseColor("#c75b12")),
            main.findViewById<FloatingActionButton>(R.id.buttonChat).backgroundTintList)
        val warning = main.findViewById<ConstraintLayout>(R.id.locationWarning)
        // The location banner is the primary colour lightened by 85, and it is visible in this
        // test, which grants no location permission.
        assertEquals(Color.parseColor("#c75b12").lightenColorBy(85f), (warning.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, warning.visibility)
        warning.performClick()
        // Tapping the banner must request fine location.
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }
}
