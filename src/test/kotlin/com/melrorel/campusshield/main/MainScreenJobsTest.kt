/*
 * Takes a logged-in user of institution 28 through the main screen under Robolectric, on a tall
 * 411x1400 dp screen, with data served by the shared Backend. setUp resets the backend, wipes
 * preferences and writes a fresh login through logInOnDevice, so every test starts MainActivity
 * from the same state. Helpers switch bottom-navigation tabs, read row labels and take the next
 * started Intent. Tests then tap tiles, rows and buttons and check overlays and launched intents.
 * They also check that leaving a screen while it is still loading throws nothing on the main
 * thread.
 */
package com.melrorel.campusshield.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.dataAdapters.SafetyContactAdapter
import com.melrorel.campusshield.featureOverlays.MentalHealthOverlayFragment
import com.melrorel.campusshield.featureOverlays.NotificationOverlayFragment
import com.melrorel.campusshield.featureOverlays.ResourceOverlayFragment
import com.melrorel.campusshield.featureOverlays.SafetyMapOverlayFragment
import com.melrorel.campusshield.featureOverlays.SafetyTimerOverlayFragment
import com.melrorel.campusshield.featureOverlays.TipOverlayFragment
import com.melrorel.campusshield.models.InstitutionSettings
import com.melrorel.campusshield.registration.NotificationListsActivity
import com.melrorel.campusshield.registration.RegistrationActivity
import com.melrorel.campusshield.registration.SafetyContactsActivity
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import com.melrorel.campusshield.Gallery
import com.melrorel.campusshield.crashesDuring
import com.melrorel.campusshield.featureClick
import com.melrorel.campusshield.idle
import com.melrorel.campusshield.logInOnDevice
import com.melrorel.campusshield.mainScreen
import com.melrorel.campusshield.row
import com.melrorel.campusshield.waitUntil
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.concurrent.thread
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Backend

/** The main screen of a logged-in user, its tabs and overlays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainScreenJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend.shared()
    /**
     * This is the same preference file the app reads, so edits made here are seen by any screen
     * built afterwards.
     */
    private val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    private lateinit var user: Backend.User

    @Before
    fun setUp() {
        backend.reset()
        // commit, so the wipe is finished before logInOnDevice writes the new login.
        prefs.edit().clear().commit()
        // the host installs the manifest's providers on a device; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.melrorel.campusshield.com.squareup.picasso")
        // what InstitutionActivity keeps for a user of institution 28, with its logo
        user = backend.login()
        // The logo URL and an empty profile_pic_url are added to the editor that logInOnDevice
        // returns, and one commit writes everything.
        logInOnDevice(user, InstitutionSettings(institutionId = 28, institutionName = "Orange State University",
            tipChat = true, headerLogo = "orange-state-university.png", hexColorPrimary = "#c75b12",
            hexColorEmergency = "#b3261e", hexColorHeader = "#ffffff"))
            .putString(app.getString(R.string.institution_logo_url),
                "https://assets.alertsvc.example/user_content/logos/orange-state-university.png")
            .putString(app.getString(R.string.profile_pic_url), "")
            .commit()
    }

    private fun tab(main: MainActivity, item: Int): Fragment {
        // Setting selectedItemId fires the same listener a tap on that item would.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        idle()
        // Returns the fragment now in pageFragment; the !! fails the test if none is there.
        return main.supportFragmentManager.findFragmentById(R.id.pageFragment)!!
    }

    /**
     * Reads each row's cellLabel, or categoryLabel for heading rows that have no cellLabel,
     * scrolling each row into view through row first.
     */
    private fun RecyclerView.labels(id: Int = R.id.cellLabel) = (0 until adapter!!.itemCount).map {
        (row(it).findViewById<TextView>(id) ?: row(it).findViewById(R.id.categoryLabel)).text.toString()
    }

    /**
     * Each call takes the next started Intent off the shadow's queue, so successive checks see
     * successive launches.
     */
    private fun started(main: MainActivity): Intent = shadowOf(main).nextStartedActivity

    @Test
    fun homeTilesComeFromTheInstitutionsFeatures() {
        val main = mainScreen()
        val tiles = main.findViewById<RecyclerView>(R.id.featureRecycler)
        // The tiles arrive from the backend in the background, so the list starts out empty.
        waitUntil { tiles.adapter!!.itemCount > 0 }
        assertEquals(listOf("Safety Timer", "Submit a Tip", "Safety Resources", "Safety Map", "Campus Police",
            "Campus Shuttle"), tiles.labels(R.id.featureLabel))
        // featureImage is a TextView whose text colour must be the institution's primary colour.
        assertEquals(android.graphics.Color.parseColor("#c75b12"),
            tiles.row(0).findViewById<TextView>(R.id.featureImage).currentTextColor)

        tiles.row(3).performClick()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.featureOverlay) is SafetyMapOverlayFragment)
        tiles.row(4).performClick()
        // A tile that carries a phone number dials it.
        started(main).let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5415550111", it.dataString) }
        tiles.row(5).performClick()
        // A tile that carries a link opens it with a VIEW intent.
        started(main).let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://shuttle.orangestate.edu/", it.dataString) }

        // a view recycled from the bus tile shows the plain tile it is bound to
        val bus = tiles.findViewHolderForAdapterPosition(5) as InstitutionFeatureAdapter.MyViewHolder
        assertEquals(View.VISIBLE, bus.itemView.findViewById<ImageView>(R.id.altFeatureLogo).visibility)
        (tiles.adapter as InstitutionFeatureAdapter).bindViewHolder(bus, 2)
        assertEquals(View.GONE, bus.itemView.findViewById<ImageView>(R.id.altFeatureLogo).visibility)

        // a login without a token (one moved over from the legacy app) is asked to verify instead
        prefs.edit().remove(app.getString(R.string.mobile_auth_token)).commit()
        val unverified = mainScreen()
        // Without a token no tiles are requested, so the list stays empty even after setup.
        assertEquals(0, unverified.findViewById<RecyclerView>(R.id.featureRecycler).adapter!!.itemCount)
        unverified.findViewById<Button>(R.id.buttonVerifyAccount).performClick()
        started(unverified).let {
            assertEquals(RegistrationActivity::class.java.name, it.component?.className)
            // The registration screen must open in verification mode, through the
            // isAccountVerification extra.
            assertTrue(it.getBooleanExtra("isAccountVerification", false))
        }
    }

    @Test
    fun eachFeatureShowsItsOverlayWhichItsCloseControlAndBackHide() {
        val main = mainScreen()
        val overlay = main.findViewById<FrameLayout>(R.id.featureOverlay)
        // Each entry pairs a feature key sent in the feature-click broadcast with the overlay
        // class it must show and that overlay's close control.
        for ((feature, type, close) in listOf(
            Triple("timer", SafetyTimerOverlayFragment::class.java, R.id.closeSafetyTimerOverlay),
            Triple("resource", ResourceOverlayFragment::class.java, R.id.closeResourceOverlay),
            Triple("tip", TipOverlayFragment::class.java, R.id.closeTipOverlay),
            Triple("map", SafetyMapOverlayFragment::class.java, R.id.closeSafetyMapOverlay),
            Triple("health", MentalHealthOverlayFragment::class.java, R.id.closeMentalHealthOverlay),
            Triple("notification", NotificationOverlayFragment::class.java, R.id.closeNotificationOverlay))) {
            val shown = featureClick(main, feature)
            // The feature key is the assertion message, so a failure names the feature that broke.
            assertTrue(feature, type.isInstance(shown))
            assertEquals(View.VISIBLE, overlay.visibility)
            shown!!.requireView().findViewById<View>(close).performClick()
            idle()
            assertEquals(View.GONE, overlay.visibility)
            // Closing removes the fragment itself, not only the container's visibility.
            assertNull(main.supportFragmentManager.findFragmentById(R.id.featureOverlay))

            featureClick(main, feature)
            // Back with an overlay open must close the overlay and leave the activity running.
            main.onBackPressed()
            assertEquals(View.GONE, overlay.visibility)
            assertTrue(!main.isFinishing)
        }
        // An unknown key shows nothing and the container stays hidden.
        featureClick(main, "unknown")
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun resourcesAreGroupedUnderTheirCategoriesAndOpen() {
        val main = mainScreen()
        val overlay = featureClick(main, "resource", "Safety Resources")!!
        assertEquals("Safety Resources", overlay.requireView().findViewById<TextView>(R.id.resourceLabel).text)
        val list = overlay.requireView().findViewById<RecyclerView>(R.id.resourceRecyclerView)
        // Resources load from the backend after the overlay opens.
        waitUntil { list.adapter!!.itemCount > 0 }
        // by category (none first, as "General"), one heading each, then by organisation
        assertEquals(listOf("General", "Lost and found", "Emergency Procedures", "Severe weather",
            "Active shooter response", "Health", "Wellness guide", "Counseling services"), list.labels())

        // Row 3 is "Severe weather"; a resource with a web link opens that link.
        list.row(3).performClick()
        assertEquals("https://www.orangestate.edu/safety/weather", started(main).dataString)
        list.row(4).performClick()
        // Row 4, "Active shooter response", opens its uploaded file under the resources path.
        started(main).let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://portal.resources.example/user_content/resources/active-shooter.pdf", it.dataString)
        }
        list.row(6).performClick()
        started(main).let {
            assertEquals("https://portal.resources.example/user_content/resources/wellness-guide.docx", it.dataString)
            // A document opens with the MIME type that matches its extension, here .docx.
            assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", it.type)
        }
    }

    @Test
    fun safetyMapListsThePinsAndOpensOneInTheMapApp() {
        val main = mainScreen()
        val overlay = featureClick(main, "map", "Safety Map")!!
        val list = overlay.requireView().findViewById<RecyclerView>(R.id.safetyMapRecyclerView)
        waitUntil { list.adapter!!.itemCount > 0 }
        assertEquals(listOf("Public Safety Office", "Blue Light Phone - Library", "Defibrillator - Student Union"),
            list.labels())

        list.row(1).performClick()
        started(main).let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The geo URI centres on the pin and labels it with its name, URL-encoded so that
            // spaces become %20.
            assertEquals("geo:40.0089,-99.9957?q=40.0089,-99.9957(Blue%20Light%20Phone%20-%20Library)", it.dataString)
        }
    }

    @Test
    fun notificationsTabShowsStoredRowsAndAMassNoteOpensItsOverlay() {
        // A fixed send time in the device's zone, as epoch millis, so the overlay's date text can
        // be compared exactly.
        val sent = LocalDateTime.of(2024, 3, 5, 14, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val db = AppRoomDatabase.getDatabase(app, GlobalScope)
        // The table is cleared and the row inserted on a separate thread, which is joined so the
        // row is stored before the screen opens.
        thread {
            db.clearAllTables()
            runBlocking {
                db.notificationDao().insert(Notification(7, 7, "Mass Notification", "Shelter in place <b>now</b>", "massNote", null, sent))
            }
        }.join()

        val main = mainScreen()
        val page = tab(main, R.id.navigation_notifications)
        assertTrue(page is NotificationsFragment)
        val list = page.requireView().findViewById<RecyclerView>(R.id.notificationsRecycler)
        // the tab polls every 500 ms for the rows it reads in the background
        waitUntil {
            // Advancing the looper clock by 500 ms lets each poll run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            list.findViewHolderForAdapterPosition(0) != null
        }
        // With a row present, the empty-list text is hidden.
        assertEquals(View.GONE, page.requireView().findViewById<TextView>(R.id.textZeroNotifications).visibility)
        assertEquals("Mass Notification", list.row(0).findViewById<TextView>(R.id.labelTitle).text.toString())

        list.row(0).performClick()
        idle()
        val overlay = main.supportFragmentManager.findFragmentById(R.id.featureOverlay)
        assertTrue(overlay is NotificationOverlayFragment)
        // The message's HTML is rendered rather than shown, so "<b>now</b>" reads as "now".
        assertEquals("Shelter in place now", overlay!!.requireView().findViewById<TextView>(R.id.notificationMessage).text.toString())
        assertEquals("03/05/2024 02:05 PM", overlay.requireView().findViewById<TextView>(R.id.notificationDate).text.toString())

        // leaving the tab at once, before its rows have loaded
        tab(main, R.id.navigation_home)
        // Switching to the tab and straight back starts a load that finishes after its fragment is
        // gone.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        // Anything thrown on the main thread while that late load lands is collected, and the list
        // must stay empty.
        assertEquals(listOf<Throwable>(), crashesDuring {
            idle()
            // The pause gives the background read time to finish before the looper runs its
            // callbacks.
            Thread.sleep(300)
            repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        })
    }


    @Test
    fun profileShowsTheUserUploadsAGalleryPictureAndOpensContactsAndLists() {
        val main = mainScreen()
        val page = tab(main, R.id.navigation_profile).requireView()
        assertEquals("Full Name: Jordan Avery", page.findViewById<TextView>(R.id.profileName).text.toString())
        assertEquals("Phone: (541) 555-0123", page.findViewById<TextView>(R.id.profileNumber).text.toString())
        assertEquals("Email: jordan.avery@orangestate.edu", page.findViewById<TextView>(R.id.profileEmail).text.toString())
        // Every field comes from the preferences logInOnDevice wrote for the backend user.
        assertEquals("Secure Pin: 2468", page.findViewById<TextView>(R.id.profilePin).text.toString())

        // a gallery app, its picture (whose path it doesn't give), and the storage permission
        Gallery.install(File.createTempFile("picked", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }.path,
            givesPath = false)

        page.findViewById<Button>(R.id.buttonEditProfilePic).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        // The pick was started for a result, which the test answers by hand below.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://media/external/images/media/5")))
        // The upload reaches the backend first; the stored photo name then ends up at the end of
        // profile_pic_url.
        waitUntil { backend.user(user.email)!!.userPhoto != null }
        val stored = backend.user(user.email)!!.userPhoto!!
        waitUntil { prefs.getString(app.getString(R.string.profile_pic_url), "")!!.endsWith(stored) }
        assertEquals(View.VISIBLE, page.findViewById<ImageView>(R.id.profilePic).visibility)

        // the user leaves the tab while a new picture uploads
        page.findViewById<Button>(R.id.buttonEditProfilePic).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val again = shadowOf(main).nextStartedActivityForResult
        // Leaving for the home tab before the second upload returns must not crash when its reply
        // arrives for a page that is gone.
        assertEquals(listOf<Throwable>(), crashesDuring {
            shadowOf(main).receiveResult(again.intent, android.app.Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://media/external/images/media/6")))
            tab(main, R.id.navigation_home)
            // Waits until the second picture is stored, then runs the looper a few more times so
            // its reply is handled.
            waitUntil { backend.user(user.email)!!.userPhoto != stored }
            repeat(10) { Thread.sleep(50); idle() }
        })
        // A fresh profile page, built on returning to the tab.
        val profile = tab(main, R.id.navigation_profile).requireView()

        profile.findViewById<Button>(R.id.buttonViewContacts).performClick()
        // Contacts and notification lists each open their own activity.
        assertEquals(SafetyContactsActivity::class.java.name, started(main).component?.className)
        profile.findViewById<Button>(R.id.buttonViewNotificationPrefs).performClick()
        assertEquals(NotificationListsActivity::class.java.name, started(main).component?.className)
    }

    @Test
    fun safetyContactsAddTwoRemoveOneAndAgreeWithTheBackend() {
        val main = mainScreen()
        tab(main, R.id.navigation_profile).requireView().findViewById<Button>(R.id.buttonViewContacts).performClick()
        // The contacts activity is built from the same Intent the profile button started.
        val contacts = Robolectric.buildActivity(SafetyContactsActivity::class.java, started(main)).setup().get()
        val list = contacts.findViewById<RecyclerView>(R.id.safetyContactsRecycler)
        // The backend user starts with one contact.
        waitUntil { list.adapter!!.itemCount == 1 }
        for ((name, phone) in listOf("Riley Quinn" to "5415550199", "Casey Park" to "5415550177")) {
            // Counting before each add lets the wait detect exactly one new row.
            val before = list.adapter!!.itemCount
            contacts.findViewById<EditText>(R.id.fieldContactName).setText(name)
            contacts.findViewById<EditText>(R.id.fieldContactPhone).setText(phone)
            contacts.findViewById<Button>(R.id.buttonAddContact).performClick()
            // Each add waits for its row before the next one starts, so the contacts arrive in
            // this order.
            waitUntil { list.adapter!!.itemCount == before + 1 }
        }
        // what a swipe on the second row does
        (list.adapter as SafetyContactAdapter).deleteItem(1)
        // Deleting row 1 ("Riley Quinn") leaves two rows once the backend has removed it.
        waitUntil { list.adapter!!.itemCount == 2 }

        val shown = list.labels()
        // Screen and backend must show the same contacts in the same order, each as "name -
        // phone".
        assertEquals(listOf("Sam Avery - 5415550188", "Casey Park - 5415550177"), shown)
        assertEquals(shown, backend.user(user.email)!!.contacts.map {
            "${it.get("contactFullName").asString} - ${it.get("contactPhone").asString}" })
    }

    @Test
    fun moreTabSharesTheAppAndStaysAcrossAResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Tapping the More page's background must start a send intent whose text holds the app's
        // store link.
        tab(main, R.id.navigation_more).requireView().findViewById<View>(R.id.moreBackground).performClick()
        started(main).let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.example/store/apps/details?id=com.example.safesteps"))
        }
        // Pausing and resuming must keep the More page rather than switch to another tab.
        controller.pause().resume()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.pageFragment) is MoreFragment)
    }
}
