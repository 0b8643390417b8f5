/*
 * Robolectric tests that drive the registration and sign-in screens end to end against one shared
 * in-process Backend. Each test fills an activity's views and clicks, then builds the next
 * activity from the intent that one started, so a chain of screens can be followed screen by
 * screen. setUp resets the backend, the preference file, the API client's token and the Snackbar
 * manager singleton, so no test depends on another's leftovers or on the order tests run in.
 * Verification codes are read from backend.codeFor, and most waits poll snackbarShows, which moves
 * the main looper's clock and scans the view tree for snackbar text.
 */
package com.melrorel.campusshield.registration

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.logInOnDevice
import com.melrorel.campusshield.waitUntil
import com.melrorel.campusshield.webviews.TermsActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Backend

/** A new user from RegistrationActivity to MainActivity, and a known user signing in again. */
@RunWith(RobolectricTestRunner::class)
class RegistrationJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend.shared()
    /**
     * The same preference file the activities write to, so the assertions read exactly what the
     * app saved.
     */
    private val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    /**
     * An email the backend already holds as a registered user; it is the account that "already
     * exists" and the one that signs in again.
     */
    private val known = "jordan.avery@orangestate.edu"

    @Before
    fun setUp() {
        backend.reset()
        // commit, not apply, so the clearing is finished before any activity in the test reads
        // preferences.
        prefs.edit().clear().commit()
        // the client, its cookies and its token outlive a test: start each one logged out
        MelroRelApiService.configureMobileAuthToken("")
        // Snackbars queue in one manager for the whole JVM; one still showing when an earlier test
        // ended (its timeout went with that test's looper) would hold back every later one.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun registerChecksTheFormThenTheBackend() {
        // One activity serves every failing case, so each case must leave the form usable for the
        // next.
        val reg = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        val ok = arrayOf("Casey Morgan", "casey.morgan@orangestate.edu", "(541) 555-0999")
        // Each pair is a form (name, email, phone, then "y" or "n" for the terms box) and the
        // snackbar text it must produce; the first four differ from the valid form in one field
        // each, and the last uses the known user's email.
        for ((form, message) in listOf(
            arrayOf("Casey", ok[1], ok[2], "y") to "Please enter a valid name.",
            arrayOf(ok[0], "casey.morgan@", ok[2], "y") to "Please enter a valid email account.",
            arrayOf(ok[0], ok[1], "555-0999", "y") to "Please enter a valid phone number.",
            arrayOf(ok[0], ok[1], ok[2], "n") to "You must accept the terms and conditions in order to continue.",
            arrayOf("Jordan Avery", known, "541-555-0123", "y") to "This account already exists. Please sign in.")) {
            register(reg, form[0], form[1], form[2], form[3] == "y")
            // Waiting for the button to be enabled again as well means the next case's click lands
            // on an active button.
            waitUntil { snackbarShows(reg, message) && reg.findViewById<Button>(R.id.regButton).isEnabled }
            assertNull(shadowOf(reg).nextStartedActivity)
            // The snackbar must be gone before the next case; snackbarShows explains why a queued
            // one can be lost.
            waitUntil { snackbarShows(reg, null) }
        }

        // An email whose domain matches no organization in the backend gets a dialog instead of a
        // snackbar.
        register(reg, "Casey Morgan", "casey@example.com", ok[2])
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val guest = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Organization Not Found", shadowOf(guest).title)
        // Dismissing with the negative button must hand the form back with the register button
        // enabled.
        guest.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reg.findViewById<Button>(R.id.regButton).isEnabled)

        // The valid form goes on to email verification first; the phone extra keeps only digits,
        // so "(541) 555-0999" arrives as "5415550999".
        register(reg, ok[0], ok[1], ok[2])
        val verification = nextStarted(reg)
        assertEquals(VerificationActivity::class.java.name, verification.component?.className)
        assertEquals("email", verification.getStringExtra("verificationType"))
        assertTrue(verification.getBooleanExtra("verifyEmail", false))
        assertTrue(verification.getBooleanExtra("newAccount", false))
        assertFalse(verification.getBooleanExtra("isSignIn", true))
        assertEquals("5415550999", verification.getStringExtra("phoneNumber"))
        assertEquals(ok[1], verification.getStringExtra("email"))

        val checkbox = reg.findViewById<CheckBox>(R.id.regCheckBox)
        // single() also asserts there is exactly one clickable span in the checkbox label.
        val link = (checkbox.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        assertEquals("Terms and Conditions", (checkbox.text as Spanned).let { it.substring(it.getSpanStart(link), it.getSpanEnd(link)) })
        link.onClick(checkbox)
        // TermsActivity is built from the intent the span's click started, and its WebView must
        // hold the terms_text resource.
        val terms = Robolectric.buildActivity(TermsActivity::class.java, nextStarted(reg)).setup().get()
        assertEquals(app.getString(R.string.terms_text), shadowOf(terms.findViewById<WebView>(R.id.termsWebView)).lastLoadData.data)
    }

    @Test
    fun signInByPhone() {
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // "555-0123" has no area code and fails as invalid; "(541) 555-9999" is well formed but
        // belongs to no account.
        for ((phone, message) in listOf(
            "555-0123" to "Please enter a valid phone number.",
            "(541) 555-9999" to "Unable to find an account for this number. Please check number and try again or register an account.")) {
            signIn.findViewById<EditText>(R.id.phone).setText(phone)
            signIn.findViewById<Button>(R.id.buttonSignIn).performClick()
            waitUntil { snackbarShows(signIn, message) }
            assertNull(shadowOf(signIn).nextStartedActivity)
            waitUntil { snackbarShows(signIn, null) }
        }

        // The known user's phone, written with punctuation; the extra again keeps only its ten
        // digits.
        val verification = signInAs(signIn, "(541) 555-0123")
        assertEquals(VerificationActivity::class.java.name, verification.component?.className)
        assertTrue(verification.getBooleanExtra("isSignIn", false))
        assertEquals("phone", verification.getStringExtra("verificationType"))
        assertEquals("5415550123", verification.getStringExtra("phoneNumber"))
    }

    @Test
    fun verifyTheEmailThenThePhone() {
        val reg = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        register(reg, "Casey Morgan", "casey.morgan@orangestate.edu", "541-555-0999")
        val verification = Robolectric.buildActivity(VerificationActivity::class.java, nextStarted(reg)).setup().get()
        // The backend holds a code only after the activity has asked for one, so it is polled
        // rather than read at once.
        waitUntil { backend.codeFor("casey.morgan@orangestate.edu") != null }
        val emailCode = backend.codeFor("casey.morgan@orangestate.edu")!!

        // a mistyped code: the pin is cleared, the snackbar says so, and the same code still works
        enterPin(verification, emailCode.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        // The pin just entered shifts every digit up by one modulo 10, so a code of 4079 becomes
        // 5180 and differs from the real one in every place.
        waitUntil { snackbarShows(verification, "Could not verify token. Please check your token and try again.") }
        // After the failure the hidden input is emptied, so the correct code can be typed fresh.
        assertEquals("", verification.findViewById<EditText>(R.id.hiddenInput).text.toString())

        enterPin(verification, emailCode)
        // Once the email code is accepted the screen asks for a phone code, keyed by the
        // digits-only number.
        waitUntil { backend.codeFor("5415550999") != null }
        // The prompt now names the phone number rather than the email.
        assertTrue(verification.findViewById<TextView>(R.id.verificationText).text.endsWith("555-0999"))
        enterPin(verification, backend.codeFor("5415550999")!!)

        val institution = nextStarted(verification)
        assertEquals(InstitutionActivity::class.java.name, institution.component?.className)
        assertTrue(institution.getBooleanExtra("newAccount", false))
        assertFalse(institution.getBooleanExtra("isSignIn", true))
    }

    @Test
    fun oneInstitutionIsTakenAtOnceAndSavedThenAKnownUserSignsInToMain() {
        // With one institution in the answer, InstitutionActivity takes it without a choice and
        // moves on to the notification lists.
        val lists = nextStarted(Robolectric.buildActivity(InstitutionActivity::class.java,
            registerAndVerify("Casey Morgan", "casey.morgan@orangestate.edu", "5415550999")).setup().get())
        assertEquals(NotificationListsActivity::class.java.name, lists.component?.className)
        assertTrue(lists.getBooleanExtra("isFromRegistration", false))
        val casey = backend.user("casey.morgan@orangestate.edu")!!
        // 28 is the institution the backend assigned to this email.
        assertEquals(28, casey.institutionId)
        // Finishing the institution step stores the whole session: login flag, token (also set on
        // the API client), user id, institution and name.
        assertTrue(prefs.getBoolean(app.getString(R.string.is_logged_in), false))
        assertEquals(casey.token, prefs.getString(app.getString(R.string.mobile_auth_token), null))
        assertEquals(casey.token, MelroRelApiService.mobileAuthToken)
        assertEquals(casey.id, prefs.getInt(app.getString(R.string.user_id), 0))
        assertEquals(28, prefs.getInt(app.getString(R.string.institution_id), 0))
        assertEquals("Casey Morgan", prefs.getString(app.getString(R.string.full_name), null))
        // The institution's colors are saved where AppColors reads them.
        assertEquals("#c75b12", AppColors(app).appColorPrimary)
        assertEquals("#b3261e", AppColors(app).appColorEmergency)

        // a known user on a fresh install signs in by phone and lands on the main screen
        prefs.edit().clear().commit()
        // The client's token is reset along with preferences, so the sign-in starts
        // unauthenticated.
        MelroRelApiService.configureMobileAuthToken("")
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        val verification = Robolectric.buildActivity(VerificationActivity::class.java, signInAs(signIn, "5415550123")).setup().get()
        waitUntil { backend.codeFor("5415550123") != null }
        enterPin(verification, backend.codeFor("5415550123")!!)
        // A user who already has an institution is forwarded by InstitutionActivity to
        // MainActivity, asking it to request permissions.
        val main = nextStarted(Robolectric.buildActivity(InstitutionActivity::class.java, nextStarted(verification)).setup().get())
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertTrue(main.getBooleanExtra("requestPermissions", false))
        assertEquals(backend.user(known)!!.token, prefs.getString(app.getString(R.string.mobile_auth_token), null))
        // 2468 is the known user's secure pin from the backend, copied into preferences on
        // sign-in; the emergency test uses it as a wrong pin for another user.
        assertEquals("2468", prefs.getString(app.getString(R.string.secure_pin), null))
        assertEquals(known, prefs.getString(app.getString(R.string.email), null))
        assertTrue(prefs.getBoolean(app.getString(R.string.is_logged_in), false))
    }

    @Test
    fun withSeveralInstitutionsThePickedOneIsConfirmed() {
        val email = "casey.morgan@orangestate.edu"
        // create() only: the activity exists but is never started or resumed, so its own request
        // is not driven by the test's looper.
        val institution = Robolectric.buildActivity(InstitutionActivity::class.java,
            registerAndVerify("Casey Morgan", email, "5415550999")).create().get()
        // The screen asks GetInstitutions for institution 28 alone, so its answer is one institution
        // and is taken at once. The stand-in's answer for both institutions the email matches is
        // listed here as requestInstitutions lists a longer answer; the looper never runs its own.
        val both = runBlocking { MelroRelApiService.getMelroRelApi().getInstitutionsAsync("28,31").await().body()!! }
        // Inserting each entry at index 0 reverses the answer's order in the list.
        for (settings in both) {
            institution.institutionList.add(0, settings)
            institution.viewAdapter.notifyItemInserted(0)
        }
        val adapter = institution.viewAdapter as InstitutionAdapter
        // Holders are created and bound straight through the adapter, giving one TextView per row
        // without a layout pass.
        val rows = institution.institutionList.indices.map { i ->
            adapter.createViewHolder(institution.findViewById<RecyclerView>(R.id.institutionRecycler), 0)
                .also { adapter.bindViewHolder(it, i) }.itemView as TextView
        }
        assertEquals(listOf("Orange State Medical Center", "Orange State University"), rows.map { it.text.toString() })
        // Clicking row 1 and then row 0 leaves only row 0 selected, so a later click replaces an
        // earlier selection.
        rows[1].performClick()
        rows[0].performClick()
        assertEquals(listOf(true, false), institution.institutionList.map { it.isSelectedForRegistration })
        institution.findViewById<Button>(R.id.selectInstitution).performClick()

        // registerAccount runs off the main thread: wait for it without running the looper
        val end = System.currentTimeMillis() + 10000
        // Polls for up to 10 seconds in 20 ms sleeps; running the looper here is avoided, as the
        // comment above says.
        while (shadowOf(institution).peekNextStartedActivity() == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(NotificationListsActivity::class.java.name, shadowOf(institution).nextStartedActivity.component?.className)
        // 31 is the institution of row 0, the one picked last.
        assertEquals(31, backend.user(email)!!.institutionId)
        assertEquals(31, prefs.getInt(app.getString(R.string.institution_id), 0))
    }

    @Test
    fun theUsersListsAreCheckedAndAChangeIsSaved() {
        // The known user's session is written before MainActivity starts, so it opens logged in.
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Switching to the profile tab; idling the looper lets its fragment show the
        // notification-preferences button.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<Button>(R.id.buttonViewNotificationPrefs).performClick()
        val lists = Robolectric.buildActivity(NotificationListsActivity::class.java, nextStarted(main)).setup().get()
        // Opened from the profile rather than from registration, the screen hides the slider.
        assertEquals(View.GONE, lists.findViewById<FrameLayout>(R.id.notificationListsSlider).visibility)
        // The lists arrive asynchronously; three checkboxes means the backend's answer has been
        // drawn.
        waitUntil { checkBoxes(lists).size == 3 }
        assertEquals(listOf("Campus Alerts" to true, "Weather" to false, "Athletics and Events" to false),
            checkBoxes(lists).map { it.text.toString() to it.isChecked })

        // Checking Weather adds list 2 to the user's [1]; unchecking Campus Alerts then leaves
        // [2], and each click is saved to the backend on its own.
        checkBoxes(lists)[1].performClick()
        waitUntil { backend.user(known)!!.listIds == listOf(1, 2) }
        checkBoxes(lists)[0].performClick()
        waitUntil { backend.user(known)!!.listIds == listOf(2) }

        // A fresh screen, with no extras, reloads from the backend and must show the saved choice.
        val again = Robolectric.buildActivity(NotificationListsActivity::class.java).setup().get()
        waitUntil { checkBoxes(again).size == 3 }
        assertEquals(listOf(false, true, false), checkBoxes(again).map { it.isChecked })
    }

    @Test
    fun theSecurePinSetAfterRegistrationEndsTheEmergency() {
        val institution = Robolectric.buildActivity(InstitutionActivity::class.java,
            registerAndVerify("Casey Morgan", "casey.morgan@orangestate.edu", "5415550999")).setup().get()
        val lists = Robolectric.buildActivity(NotificationListsActivity::class.java, nextStarted(institution)).setup().get()
        // Reached from registration, the screen shows the slider to continue.
        assertEquals("Slide to Continue", lists.findViewById<TextView>(R.id.sliderTextRight).text)
        val drag = lists.findViewById<View>(R.id.viewDrag)
        // A single up event far to the right of the drag view stands for a finished slide.
        drag.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10000f, 10f, 0))
        val safetyPin = Robolectric.buildActivity(SafetyPinActivity::class.java, nextStarted(lists)).setup().get()

        // An empty pin is refused: no screen starts and the backend keeps no pin.
        enterPin(safetyPin, "")
        waitUntil { snackbarShows(safetyPin, "Could not set your secure PIN. Please try again.") }
        assertNull(shadowOf(safetyPin).nextStartedActivity)
        assertNull(backend.user("casey.morgan@orangestate.edu")!!.securePin)
        enterPin(safetyPin, "1357")
        val main = nextStarted(safetyPin)
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // The flags must be exactly these two, so MainActivity replaces the registration screens
        // below it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags)
        assertEquals("1357", backend.user("casey.morgan@orangestate.edu")!!.securePin)
        assertEquals("1357", prefs.getString(app.getString(R.string.secure_pin), null))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val emergency = Robolectric.buildActivity(EmergencyActivity::class.java).setup().get()
        // The panic response arrives as a local broadcast; idling the looper delivers it to the
        // emergency screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("panic-response")
            .putExtra("dispatchNumber", "5415550100").putExtra("shouldStartTracker", true))
        shadowOf(Looper.getMainLooper()).idle()
        // 2468 is not Casey's pin (1357 was just set), so the screen stays open.
        enterPin(emergency, "2468")
        waitUntil { snackbarShows(emergency, "Pin does not match. Please enter the correct pin and try again.") }
        assertFalse(emergency.isFinishing)
        enterPin(emergency, "1357")
        // The right pin finishes the activity at once, without waiting on the looper.
        assertTrue(emergency.isFinishing)
    }

    /**
     * Fills the whole form and clicks register; terms defaults to accepted.
     */
    private fun register(reg: RegistrationActivity, name: String, email: String, phone: String, terms: Boolean = true) {
        reg.findViewById<EditText>(R.id.regFullName).setText(name)
        reg.findViewById<EditText>(R.id.regEmail).setText(email)
        reg.findViewById<EditText>(R.id.regPhone).setText(phone)
        reg.findViewById<CheckBox>(R.id.regCheckBox).isChecked = terms
        reg.findViewById<Button>(R.id.regButton).performClick()
    }

    /**
     * Types the number, clicks sign in and returns the intent the screen starts.
     */
    private fun signInAs(signIn: SignInActivity, phone: String): Intent {
        signIn.findViewById<EditText>(R.id.phone).setText(phone)
        signIn.findViewById<Button>(R.id.buttonSignIn).performClick()
        return nextStarted(signIn)
    }

    /** RegistrationActivity and VerificationActivity for a new user; gives the intent for InstitutionActivity. */
    private fun registerAndVerify(name: String, email: String, phone: String): Intent {
        val reg = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        register(reg, name, email, phone)
        val verification = Robolectric.buildActivity(VerificationActivity::class.java, nextStarted(reg)).setup().get()
        waitUntil { backend.codeFor(email) != null }
        enterPin(verification, backend.codeFor(email)!!)
        waitUntil { backend.codeFor(phone) != null }
        enterPin(verification, backend.codeFor(phone)!!)
        return nextStarted(verification)
    }

    /** A device where the known user finished registering. */
    private fun logIn() {
        // commit writes the session before the caller builds any activity.
        logInOnDevice(backend.login(known)).commit()
    }

    /**
     * peek leaves the intent in place while waiting; nextStartedActivity then removes it, so a
     * later call sees the one after.
     */
    private fun nextStarted(activity: Activity): Intent {
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * The IME done action submits the pin, as the keyboard's own done key would.
     */
    private fun enterPin(activity: Activity, pin: String) {
        val input = activity.findViewById<EditText>(R.id.hiddenInput)
        input.setText(pin)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * Checkboxes come out in tree order, which is the order they are listed on screen.
     */
    private fun checkBoxes(activity: Activity) =
        views(activity.findViewById<LinearLayout>(R.id.notificationListsContainer)).filterIsInstance<CheckBox>()

    /**
     * Moves the clock on, then tells whether a snackbar with this text shows (null: whether none
     * does). The loops wait for each snackbar to leave: one queued behind another is held only
     * weakly by Material's SnackbarManager, so a garbage collection in between can drop it.
     */
    private fun snackbarShows(activity: Activity, text: String?): Boolean {
        // Each call moves the clock 500 ms, so the repeated polls of waitUntil carry a snackbar
        // through its animation and its timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The whole window is scanned, since a snackbar may sit outside the activity's content
        // view.
        val texts = views(activity.window.decorView)
            .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }
        // With null it answers whether no snackbar shows at all, which is how a loop waits for one
        // to leave.
        return if (text == null) texts.isEmpty() else text in texts
    }

    /**
     * Pre-order walk: each view comes before its children, and children keep their index order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())
}
