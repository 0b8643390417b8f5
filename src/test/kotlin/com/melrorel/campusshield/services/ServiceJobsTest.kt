/*
 * Drives the app's safety timer, tip, panic, chat and mass-note services through Robolectric, from
 * the screens that start them through to what the shared in-process Backend has stored and what
 * the screens or notifications show. Each test starts from the same state: the backend is reset,
 * preferences are cleared, a logged-in user is written, fine location is granted, and the last
 * known GPS position is on campus. startedService takes the intent the app last queued and runs it
 * through create and onStartCommand, as the system would. The app talks to the backend off the
 * main thread and through delayed work, so most checks poll with waitUntil or until instead of
 * asserting right after a click.
 */
package com.melrorel.campusshield.services

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.features.SafetyTimerActivity
import com.melrorel.campusshield.features.SubmitTipActivity
import com.melrorel.campusshield.features.TimerSetupActivity
import com.melrorel.campusshield.firebase.MyFirebaseMessagingService
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import com.melrorel.campusshield.Gallery
import com.melrorel.campusshield.featureClick
import com.melrorel.campusshield.idle
import com.melrorel.campusshield.logInOnDevice
import com.melrorel.campusshield.mainScreen
import com.melrorel.campusshield.row
import com.melrorel.campusshield.waitUntil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Backend

/** The jobs that run in the app's services, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ServiceJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read per test instance: shared() hands back the running server, or takes the port over when
     * Robolectric has loaded Backend in another class loader.
     */
    private val backend = Backend.shared()
    /**
     * The same preference file the app reads, so the login written in setUp is what the activities
     * see.
     */
    private val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    /**
     * The shadow lets tests set the last known position, switch providers off, push new locations
     * and count registered listeners.
     */
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var user: Backend.User

    @Before
    fun setUp() {
        // The backend outlives each test in the JVM, so its stored tips, timers, chats and panics
        // are dropped here.
        backend.reset()
        // commit() writes synchronously, so the clearing lands before logInOnDevice writes the new
        // login on top of it.
        prefs.edit().clear().commit()
        // a logged-in user of institution 28 (inside whose campus polygon the device stands), as
        // InstitutionActivity leaves the preferences and the API client
        user = backend.login()
        // login() with no argument gives a token to the first user in the data file; the editor is
        // committed at once so the activities built next already find it.
        logInOnDevice(user).commit()
        // Without this grant EmergencyActivity dials 911 itself and starts no panic service, as
        // the end of the panic test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // CAMPUS_LAT and CAMPUS_LNG lie inside the institution's geofence, so panics and timers
        // read as on campus.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(CAMPUS_LAT, CAMPUS_LNG))
    }

    /**
     * Builds a GPS location with a 5 m accuracy and the current time, under the provider name used
     * by setLastKnownLocation and simulateLocation.
     */
    private fun at(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        accuracy = 5f
        time = System.currentTimeMillis()
    }

    /** waitUntil, letting the main looper's clock run too (the app's Main-dispatcher delays). */
    private fun until(seconds: Int = 15, done: () -> Boolean) = waitUntil(seconds) {
        // Each poll moves the main looper's clock 100 ms forward and runs the work that fell due,
        // so delays posted to the Main dispatcher pass while the test waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /** Runs the service the app last started, as the system would. */
    private fun <T : Service> startedService(type: Class<T>): ServiceController<T> {
        // nextStartedService removes the intent from the queue, so a second call sees the
        // following start, not the same one again.
        val intent = shadowOf(app).nextStartedService
        // Guards against running a different queued start, such as a ChatService join, by mistake.
        assertEquals(type.name, intent.component?.className)
        // Flags 0 and start id 1 match a first start; tests that deliver a later start to the same
        // controller pass start id 2.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    private fun enterPin(activity: AppCompatActivity, container: Int, pin: String) {
        // The PIN pad is found through the container the screen placed it in, and the whole PIN
        // goes into its hidden field at once.
        val pad = activity.supportFragmentManager.findFragmentById(container) as PinFragment
        val input = pad.requireView().findViewById<EditText>(R.id.hiddenInput)
        input.setText(pin)
        // The Done action submits the PIN; idle() then runs the main-thread work it posts, such as
        // finishing the screen.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    @Test
    fun safetyTimerRunsFromTheOverlayUntilTheRightPinEndsIt() {
        // setup() takes MainActivity through create, start and resume, so the feature overlays can
        // be opened.
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        val overlay = featureClick(main, "timer", "Safety Timer")!!.requireView()
        val contacts = overlay.findViewById<RecyclerView>(R.id.safetyTimerOverlayRecycler)
        // The contact list comes from the backend off the main thread; the logged-in user has
        // exactly one contact.
        waitUntil { contacts.adapter!!.itemCount == 1 }
        val next = overlay.findViewById<Button>(R.id.buttonToSafetyTimer)
        next.performClick()
        // With no contact checked, Next starts nothing; nextStartedActivity also consumes nothing
        // here because none was queued.
        assertNull("no contact picked: nothing happens", shadowOf(main).nextStartedActivity)
        // Checking row 0 picks the contact whose id is later sent as contactIds "1".
        contacts.row(0).findViewById<CheckBox>(R.id.contactCheckBox).performClick()
        next.performClick()

        val setup = Robolectric.buildActivity(TimerSetupActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        setup.findViewById<Button>(R.id.buttonStartTimer).performClick()
        // A blank activity description keeps the setup screen from starting the timer screen.
        assertNull("blank description: nothing happens", shadowOf(setup).nextStartedActivity)
        setup.findViewById<EditText>(R.id.fieldDescribeActivity).setText("Walking home from the library")
        setup.findViewById<Button>(R.id.buttonStartTimer).performClick()

        val screen = Robolectric.buildActivity(SafetyTimerActivity::class.java, shadowOf(setup).nextStartedActivity).setup()
        // SafetyTimerActivity queued the service start; it is run here so the countdown and the
        // backend call begin.
        val service = startedService(SafetyTimerService::class.java)
        // StartSafetyTimer is answered on a background thread, so the stored timer shows up only
        // after a while.
        waitUntil { backend.timers.isNotEmpty() }
        val timer = backend.timers.single()
        assertEquals("1", timer.get("contactIds").asString)
        // A duration of 20 shows as 00:20:00, so 00:19:59 below is the first tick of the
        // countdown.
        assertEquals(20, timer.get("duration").asInt)
        assertEquals("Walking home from the library", timer.get("description").asString)
        // The latitude sent is the last known position set in setUp.
        assertEquals(CAMPUS_LAT, timer.get("latitude").asDouble, 0.001)
        assertEquals(CAMPUS_LNG, timer.get("longitude").asDouble, 0.001)
        val time = screen.get().findViewById<TextView>(R.id.time)
        waitUntil { time.text.toString() == "00:19:59" }

        // turning the phone recreates the screen: the same timer runs on, shown by the new screen alone
        val before = screen.get()
        screen.recreate()
        // Recreating the screen neither starts nor stops the service: the running countdown is
        // kept, not restarted.
        assertNull(shadowOf(app).peekNextStartedService())
        assertNull(shadowOf(app).nextStoppedService)
        // time still points at the old screen's view, so shown is the value it held when the
        // screen was replaced.
        val shown = time.text.toString()
        waitUntil { screen.get().findViewById<TextView>(R.id.time).text.startsWith("00:19:5") &&
            screen.get().findViewById<TextView>(R.id.time).text.toString() != shown }
        // Once the new screen has moved past shown, the old view still reads shown: ticks reach
        // only the current screen.
        assertEquals(shown, before.findViewById<TextView>(R.id.time).text.toString())

        // A position about 0.001 degrees north of campus counts as movement and makes the service
        // post a tracker update.
        locations.simulateLocation(at(CAMPUS_LAT + 0.001, CAMPUS_LNG))
        waitUntil { backend.trackers.isNotEmpty() }
        // The tracker reuses the session id the backend gave the timer, so the two are linked.
        assertEquals(timer.get("sessionId").asString, backend.trackers.last().get("sessionId").asString)
        assertEquals("MobileSafetyTimer", backend.trackers.last().get("type").asString)
        assertEquals(user.email, backend.trackers.last().get("email").asString)

        // A wrong PIN leaves the timer screen open.
        enterPin(screen.get(), R.id.safetyTimerPin, "1111")
        assertFalse(screen.get().isFinishing)
        val console = System.out
        val printed = ByteArrayOutputStream()
        // System.out is captured while the right PIN is entered, to check that the PIN is never
        // printed; finally puts the console back even if entering the PIN throws.
        System.setOut(PrintStream(printed))
        try { enterPin(screen.get(), R.id.safetyTimerPin, user.securePin!!) } finally { System.setOut(console) }
        assertFalse("the PIN stays out of the log", printed.toString().contains(user.securePin!!))
        assertTrue(screen.get().isFinishing)
        // Destroying the finished screen is what stops the service, which the shadow records as a
        // stop request.
        screen.pause().stop().destroy()
        assertEquals(SafetyTimerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Destroying the service sends EndSafetyTimer, after which the backend marks the timer
        // ended.
        service.destroy()
        waitUntil { backend.timers.single().get("status").asString == "ended" }

        // back on the overlay after the only contact was removed: its row is gone at once
        backend.user(user.email)!!.contacts.clear()
        // Pausing and resuming the main screen makes the overlay fetch its contacts again.
        mainController.pause().resume()
        idle()
        assertNull(contacts.findViewHolderForAdapterPosition(0))
    }

    @Test
    fun theTimerServiceStartedTwiceStoppedEarlyOrWithoutLocationSettings() {
        // The extras are the same ones the setup screen sent in the previous test: duration 20, a
        // description and contact id "1".
        val timer = Intent(app, SafetyTimerService::class.java)
            .putExtra("duration", 20).putExtra("description", "Walking home").putExtra("contactIds", "1")
        val ticks = mutableListOf<Long>()
        // Records the wall-clock time of each seconds-remaining broadcast, to measure how often
        // the countdown ticks.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { ticks.add(System.currentTimeMillis()) }
        }, IntentFilter("seconds-remaining"))

        // started a second time: one countdown, a second a tick, and one set of location updates
        val service = Robolectric.buildService(SafetyTimerService::class.java, timer).create().startCommand(0, 1)
        // The first start registers exactly one location listener.
        waitUntil { locations.locationUpdateListeners.size == 1 }
        // A second start command makes a second backend timer but must not add a countdown or a
        // listener.
        service.startCommand(0, 2)
        waitUntil { backend.timers.size == 2 }
        // Ticks from before the second start are dropped so the timing below covers only the
        // doubled-start period.
        ticks.clear()
        waitUntil { ticks.size == 4 }
        // Four ticks span three intervals: at one tick a second that is about 3000 ms, while two
        // countdowns at once would deliver four ticks in about 1500 ms.
        assertTrue(ticks.last() - ticks.first() > 2500)
        service.destroy()
        // Destroying the service unregisters every location listener it made.
        assertEquals(listOf<Any>(), locations.locationUpdateListeners)

        // stopped before the start call returns: that timer is ended, and no location updates remain
        synchronized(backend) {
            // Backend.handle is synchronized on the backend, so holding its monitor here blocks
            // the StartSafetyTimer request; destroy() therefore runs before the start call has
            // been answered.
            val early = Robolectric.buildService(SafetyTimerService::class.java, timer).create().startCommand(0, 1)
            idle()
            // Gives the service's request time to reach the backend and wait on the monitor.
            Thread.sleep(300)
            early.destroy()
        }
        // Once the monitor is released, the held request stores the third timer and the service,
        // already destroyed, then ends it.
        waitUntil { backend.timers.size == 3 && backend.timers.last().get("status").asString == "ended" }
        assertEquals(listOf<Any>(), locations.locationUpdateListeners)

        // the location settings aren't met: the timer starts all the same
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // The service still calls StartSafetyTimer, which the fourth stored timer shows.
        Robolectric.buildService(SafetyTimerService::class.java, timer).create().startCommand(0, 1)
        waitUntil { backend.timers.size == 4 }
    }


    @Test
    fun tipWithAPhotoIsUploadedSubmittedAndConfirmed() {
        val main = mainScreen()
        val categories = featureClick(main, "tip", "Submit a Tip")!!.requireView().findViewById<RecyclerView>(R.id.tipRecyclerView)
        // The institution has four tip categories; row 1 is Theft, whose categoryId 2 is checked
        // at the end.
        waitUntil { categories.adapter!!.itemCount == 4 }
        categories.row(1).performClick()
        val tipController = Robolectric.buildActivity(SubmitTipActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val tipScreen = tipController.get()
        assertEquals("Theft", tipScreen.findViewById<TextView>(R.id.labelCategoryName).text.toString())
        val submit = tipScreen.findViewById<Button>(R.id.tipSubmit)
        submit.performClick()
        // An empty message starts no TipService and leaves the submit button enabled for another
        // try.
        assertNull("empty message: refused", shadowOf(app).nextStartedService)
        assertTrue(submit.isEnabled)

        // a saved photo from the gallery
        Gallery.install(File.createTempFile("bike", ".png").apply {
            // A real 40 by 30 PNG is written to the temp file whose path the gallery hands out.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path)
        tipScreen.findViewById<Button>(R.id.tipCamera).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val pick = shadowOf(tipScreen).nextStartedActivityForResult
        // The picker's answer is a content Uri, which the screen adds as a single thumbnail.
        shadowOf(tipScreen).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://media/external/images/media/5")))
        assertEquals(1, tipScreen.findViewById<RecyclerView>(R.id.thumbRecyclerView).adapter!!.itemCount)

        tipScreen.findViewById<EditText>(R.id.tipMessage).setText("Bikes cut loose at the east rack")
        submit.performClick()
        // The service start is queued only after the submit work has run, so the test waits for
        // it.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        startedService(TipService::class.java)
        // The dialog is read again on each poll, because an earlier dialog may still be the latest
        // one until the success dialog appears.
        waitUntil { (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.isShowing == true &&
            shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).title == "Tip Submitted Successfully" }

        val tip = backend.tips.single()
        val attachment = backend.attachments.single()
        assertEquals("Bikes cut loose at the east rack", tip.get("message").asString)
        assertEquals(2, tip.get("categoryId").asInt)
        // attachmentIds is the comma-joined list of ids from UploadFiles; with one upload it is
        // just that id.
        assertEquals(attachment.id.toString(), tip.get("attachmentIds").asString)
        assertEquals("Tip", attachment.attachmentType)
        tipController.pause().stop().destroy()
    }

    @Test
    fun aCameraPhotoIsAttachedWhenTheScreenWasRecreatedMeanwhile() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Without a resolvable activity for ACTION_IMAGE_CAPTURE the screen finds no camera app to
        // start.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Capture" } })
        val tipController = Robolectric.buildActivity(SubmitTipActivity::class.java,
            Intent(app, SubmitTipActivity::class.java).putExtra("categoryId", 2).putExtra("categoryName", "Theft")).setup()
        tipController.get().findViewById<Button>(R.id.tipCamera).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(tipController.get()).nextStartedActivityForResult.intent.action)

        // the camera writes its photo into the file the app made, while the app's screen is recreated
        tipController.recreate()
        // The newest file in the app's external Pictures folder is the one the app made for the
        // capture; writing a PNG into it plays the camera's part.
        app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.maxByOrNull { it.lastModified() }!!
            .outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val screen = tipController.get()
        // The result carries no data: the recreated screen has to find the photo through the file
        // it made before recreation.
        shadowOf(screen).callOnActivityResult(screen.REQUEST_IMAGE_CAPTURE, android.app.Activity.RESULT_OK, null)
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.thumbRecyclerView).adapter!!.itemCount)
        tipController.pause().stop().destroy()
    }

    @Test
    fun aTipTheBackendRefusesShowsTheConnectionWarning() {
        // With the client's token replaced, SubmitTip matches no backend user and is answered 401,
        // so no tip is stored.
        MelroRelApiService.configureMobileAuthToken("")
        val tipController = Robolectric.buildActivity(SubmitTipActivity::class.java,
            Intent(app, SubmitTipActivity::class.java).putExtra("categoryId", 4).putExtra("categoryName", "Other")).setup()
        tipController.get().findViewById<EditText>(R.id.tipMessage).setText("Broken lock on the north door")
        tipController.get().findViewById<Button>(R.id.tipSubmit).performClick()
        startedService(TipService::class.java)
        // The refusal is shown as a dialog whose title carries the emergency number.
        waitUntil { (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        assertEquals("Connection could not be established. If this is an emergency, contact 9-1-1.",
            shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).title)
        assertTrue(backend.tips.isEmpty())
        tipController.pause().stop().destroy()
    }

    @Test
    fun panicSlideDialsDispatchTracksAndEndsWithThePin() {
        val main = mainScreen()
        val drag = main.findViewById<View>(R.id.viewDrag)
        val now = SystemClock.uptimeMillis()
        // A single ACTION_UP at x 10000, far past the right edge of this 411dp screen, completes
        // the slide and starts EmergencyActivity.
        drag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10000f, 10f, 0))
        val emergency = Robolectric.buildActivity(EmergencyActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // The emergency screen queued PanicService; running it sends the panic through the
        // backend's hub.
        val service = startedService(PanicService::class.java)

        // The dialer opens only after the panic is answered, which involves Main-dispatcher
        // delays, so the looper clock is run for up to 30 s.
        until(30) { shadowOf(emergency.get()).peekNextStartedActivity() != null }
        val dial = shadowOf(emergency.get()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The position is inside the institution's polygon, so the backend answers with the
        // institution's dispatch number; outside it would answer 911.
        assertEquals("tel:5415550100", dial.dataString)
        val panic = backend.panics.single()
        assertEquals(CAMPUS_LAT, panic.get("latitude").asDouble, 0.001)
        assertEquals(user.email, panic.get("email").asString)
        // After dialing, the screen shows a PIN pad that ends the panic.
        assertTrue(emergency.get().supportFragmentManager.findFragmentById(R.id.emergencySecurePin) is PinFragment)

        locations.simulateLocation(at(CAMPUS_LAT + 0.001, CAMPUS_LNG))
        waitUntil { backend.trackers.isNotEmpty() }
        // Tracker updates after a move carry the panic's session id.
        assertEquals(panic.get("sessionId").asString, backend.trackers.last().get("sessionId").asString)

        enterPin(emergency.get(), R.id.emergencySecurePin, user.securePin!!)
        assertTrue(emergency.get().isFinishing)
        emergency.pause().stop().destroy()
        service.destroy()

        // without the location permission the dialer opens on 911 and no panic is sent
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without the location permission the screen dials 911 and finishes by itself, with no
        // backend call.
        val blind = Robolectric.buildActivity(EmergencyActivity::class.java).setup().get()
        assertEquals("tel:911", shadowOf(blind).nextStartedActivity.dataString)
        assertTrue(blind.isFinishing)
        // No PanicService is queued in that case.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aNewChatStartsATipJoinsItsSessionAndTheListReopensIt() {
        val main = mainScreen()
        // Selecting the chat item swaps the page fragment to the chat tab; idle() runs the
        // fragment transaction.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_chat
        idle()
        val chatTab = main.supportFragmentManager.findFragmentById(R.id.pageFragment)!!.requireView()
        chatTab.findViewById<Button>(R.id.buttonNewChat).performClick()
        val roomController = Robolectric.buildActivity(ChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val room = roomController.get()
        val chatService = Robolectric.buildService(ChatService::class.java).create()
        // bindService from the room then connects to this ChatService instance through its own
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ChatService::class.java),
            chatService.get().onBind(Intent()))

        room.findViewById<EditText>(R.id.chatMessage).setText("Someone is following me")
        // The first message of a new chat starts a TipService to get a session from the backend.
        room.findViewById<Button>(R.id.buttonSendChat).performClick()
        // a second message before the tip's session exists waits for it, and starts no tip of its own
        room.findViewById<EditText>(R.id.chatMessage).setText("Near the library")
        // Sent before that session exists, this message waits for it instead of starting a second
        // tip.
        room.findViewById<Button>(R.id.buttonSendChat).performClick()
        startedService(TipService::class.java)
        // (the tip may already have answered, and the chat service been started to join it)
        assertNotEquals(TipService::class.java.name, shadowOf(app).peekNextStartedService()?.component?.className)
        waitUntil { backend.tips.isNotEmpty() }
        val sessionId = backend.tips.single().get("sessionId").asString
        // The chat tip is stored under the category name chat.
        assertEquals("chat", backend.tips.single().get("categoryName").asString)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // Once the tip is answered, ChatService is started with the new session id to join it.
        val join = shadowOf(app).nextStartedService
        assertEquals(sessionId, join.getStringExtra("sessionId"))
        // The join goes to the bound instance as its second start command.
        chatService.withIntent(join).startCommand(0, 2)
        until(30) { backend.chats(sessionId).any { it.get("message").asString == "Near the library" } }
        assertEquals(listOf("Someone is following me", "Near the library"),
            backend.chats(sessionId).map { it.get("message").asString }.filter { it != "Where are you now?" }.distinct())

        // replyToChat stores the reply and broadcasts it as chatToMobile through the hub the app
        // is connected to.
        backend.replyToChat(sessionId, "Dispatcher", "Where are you now?")
        val messages = room.findViewById<RecyclerView>(R.id.chatRecycler)
        waitUntil { room.chats.any { it.message == "Where are you now?" } }
        assertEquals(listOf("Someone is following me", "Near the library", "Where are you now?"), room.chats.map { it.message })
        assertEquals("Where are you now?",
            messages.row(room.chats.size - 1).findViewById<TextView>(R.id.chatText).text.toString())
        roomController.pause().stop().destroy()
        chatService.destroy()

        // the chat tab lists the session, and its room loads the conversation
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        // Leaving the chat tab and coming back makes it load the session list again.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_chat
        idle()
        val list = main.supportFragmentManager.findFragmentById(R.id.pageFragment)!!.requireView()
            .findViewById<RecyclerView>(R.id.chatPreviewRecycler)
        // GetUniqueChats lists one entry per session of this user, and there is only the one.
        waitUntil { list.adapter!!.itemCount == 1 }
        list.row(0).performClick()
        val reopened = shadowOf(main).nextStartedActivity
        assertEquals(sessionId, reopened.getStringExtra("sessionId"))
        val again = Robolectric.buildActivity(ChatRoomActivity::class.java, reopened).setup()
        // The reopened room loads all three messages of the session from GetChatRoom.
        until { again.get().chats.size == 3 }
        assertEquals(listOf("Someone is following me", "Near the library", "Where are you now?"), again.get().chats.map { it.message })
        again.pause().stop().destroy()
    }

    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { putString("from", "1234567890"); data.forEach { (k, v) -> putString(k, v) } })

    private fun rows(): List<Notification> {
        var rows = listOf<Notification>()
        // The query runs on a separate thread that is joined, since Room refuses queries on the
        // main thread by default.
        thread { rows = AppRoomDatabase.getDatabase(app, GlobalScope).notificationDao().getAllNotifications() }.join()
        return rows
    }

    @Test
    fun pushMessagesPostAChatNoticeAndMassNotesOnlyInsideTheirArea() {
        // Notes stored by earlier tests are cleared, so the row counts below start from zero.
        thread { AppRoomDatabase.getDatabase(app, GlobalScope).clearAllTables() }.join()
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val fcm = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

        fcm.onMessageReceived(push("type" to "chat", "id" to "5", "message" to "Are you safe?", "sessionId" to "S7"))
        // The notification id is the push's id field, 5 here.
        val chat = notices.getNotification(5)
        assertEquals("Are you safe?", shadowOf(chat).contentText)
        // The notification's tap intent opens the chat room on the pushed session.
        val opens = shadowOf(chat.contentIntent).savedIntent
        assertEquals(ChatRoomActivity::class.java.name, opens.component?.className)
        assertEquals("S7", opens.getStringExtra("sessionId"))
        // a second chat notice opens its own session
        fcm.onMessageReceived(push("type" to "chat", "id" to "6", "message" to "Reply when you can", "sessionId" to "S8"))
        // The second notice, id 6, keeps its own session S8 rather than reusing S7.
        assertEquals("S8", shadowOf(notices.getNotification(6).contentIntent).savedIntent.getStringExtra("sessionId"))

        // two mass notes inside the campus square: both are shown and both rows stay
        val square = "40.0@-100.01|40.0@-99.99|40.012@-99.99|40.012@-100.01"
        // Each corner is latitude@longitude; the campus position 40.006, -100.0 lies between 40.0
        // and 40.012 and between -100.01 and -99.99, so it is inside.
        for ((id, message) in listOf("41" to "Shelter in place", "42" to "All clear")) {
            fcm.onMessageReceived(push("type" to "massNote", "id" to id, "message" to message, "polygons" to square))
            // A mass note is not shown by the messaging service itself but handed to
            // MassNoteService, which checks the position first.
            startedService(MassNoteService::class.java)
            idle()
            assertEquals(message, shadowOf(notices.getNotification(id.toInt())).contentText)
        }
        // The rows are written off the main thread, so the count is polled.
        waitUntil { rows().size == 2 }
        assertEquals(setOf(41 to "Shelter in place", 42 to "All clear"), rows().map { it.id to it.message }.toSet())

        // outside it: three looks, then the service stops with nothing shown or stored
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(41.0, -101.0))
        // The new position 41.0, -101.0 is north of 40.012, outside the square.
        fcm.onMessageReceived(push("type" to "massNote", "id" to "43", "message" to "Elsewhere", "polygons" to square))
        // The listener count before this service starts, to check afterwards that it removed its
        // own.
        val listening = locations.locationUpdateListeners.size
        val outside = startedService(MassNoteService::class.java)
        idle()
        // another note reaches the running service
        fcm.onMessageReceived(push("type" to "massNote", "id" to "44", "message" to "Elsewhere too", "polygons" to square))
        // The second note's start reaches the running service as start id 2 rather than a new
        // instance.
        outside.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Three 5-second steps of the main looper's clock let the service make its three looks and
        // stop itself.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) }
        assertTrue(shadowOf(outside.get()).isStoppedBySelf)
        assertNull(notices.getNotification(43))
        outside.destroy()
        // After destroy the listener count is back where it was, so the service left no location
        // updates registered.
        assertEquals(listening, locations.locationUpdateListeners.size)
        // The pause gives any late database write time to land before the row count is checked.
        Thread.sleep(300)
        assertEquals(2, rows().size)
    }

    companion object {
        /**
         * These coordinates lie inside the institution's geofence and inside the mass-note square
         * used above.
         */
        const val CAMPUS_LAT = 40.006
        const val CAMPUS_LNG = -100.0
    }
}
