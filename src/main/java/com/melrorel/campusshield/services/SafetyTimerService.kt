/*
 * Runs a safety timer as a started service. onStartCommand takes the duration in minutes, the
 * description and the contact ids, checks the location settings, and posts the timer to the server
 * from the last known location. Once the server returns a session, a coroutine counts the seconds
 * down and broadcasts each value locally. It warns five minutes before the end and asks the server
 * to expire the timer at zero, while location updates post a tracker point on each fix. The
 * coroutines and callbacks share fields for the timer, the session id and the remaining seconds.
 * onDestroy stops the count, ends the timer on the server and removes the location updates.
 */
package com.melrorel.campusshield.services

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.melrorel.campusshield.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.features.SafetyTimerActivity
import com.melrorel.campusshield.models.BasicResponse
import com.melrorel.campusshield.models.SafetyTimer
import com.melrorel.campusshield.models.SafetyTimerResponse
import com.melrorel.campusshield.models.Tracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SafetyTimerService : Service() {

    val ONGOING_NOTIFICATION_ID = 1000
    lateinit var locationRequest: LocationRequest

    /**
     * Location update intervals in milliseconds: updates are wanted every five seconds but
     * accepted as often as every three.
     */
    val TRACKER_DESIRED_INTERVAL = 5000L
    val TRACKER_FASTEST_INTERVAL = 3000L

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var settingsClient: SettingsClient
    lateinit var locationCallback: LocationCallback

    /**
     * Set from the server response in initiateSafetyTimer; until then tracker posts carry the
     * "Undetermined" label instead.
     */
    private var sessionId: String? = null

    var lastKnownLng: Double = 0.0
    var lastKnownLat: Double = 0.0

    val TAG: String = "Tracker"

    private val apiService: MelroRelApiService = MelroRelApiService.Factory.getMelroRelApi()

    /**
     * Remaining seconds, read and changed by the countdown and by onDestroy, which sets it below
     * zero to end the loop.
     */
    private var seconds: Int = 0

    /**
     * Timer length in minutes, used until a start intent supplies another.
     */
    private var duration: Int = 20
    private var description: String = ""
    private lateinit var safetyTimer: SafetyTimer

    private var institutionId: Int = 0
    private var contactIds: String = ""
    private var email: String = ""
    /**
     * The running countdown coroutine, kept so that a later successful start can cancel it before
     * launching a new one.
     */
    private var countdown: Job? = null
    /**
     * Set by onDestroy on the main thread and checked there after the server reply, so a timer
     * that starts late is ended instead of tracked.
     */
    private var isDestroyed = false



    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Bundle.getInt returns 0 for a missing key, so the previous duration is kept only when
        // the intent or its extras are null.
        duration = intent?.extras?.getInt("duration") ?: duration
        description = intent?.extras?.getString("description") ?: description
        contactIds = intent?.extras?.getString("contactIds") ?: contactIds

        // Minutes become countdown seconds, so the default of 20 gives 1200.
        seconds = duration * 60

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setForegroundNotification()
        }

        // A second start replaces the running timer's location updates rather than adding to them.
        if (::locationCallback.isInitialized) fusedLocationClient.removeLocationUpdates(locationCallback)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        createLocationCallBack()
        checkLocation()
        // START_STICKY asks the system to recreate the service after it is killed; the null intent
        // it then receives falls back to the field values.
        return START_STICKY
    }


    @SuppressLint("MissingPermission")
    private fun checkLocation(){
        // The same high-accuracy request as createLocationRequest, used here only to check the
        // device settings before the first fix.
        locationRequest = LocationRequest()

        locationRequest.apply {
            this.interval = TRACKER_DESIRED_INTERVAL
            this.fastestInterval = TRACKER_FASTEST_INTERVAL
            this.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        settingsClient = LocationServices.getSettingsClient(this)

        val task: Task<LocationSettingsResponse> = settingsClient.checkLocationSettings(builder.build())
        task.addOnCompleteListener {
            System.out.println("attempting to get location")
            // A null last location leaves both coordinates at 0.0, and the timer is still posted
            // with them.
            fusedLocationClient.lastLocation.addOnSuccessListener {
                lastKnownLat = it?.latitude ?: 0.0
                lastKnownLng = it?.longitude ?: 0.0
                Log.d(TAG, "Check Location: ${it?.latitude} ${it?.longitude} ${it?.accuracy}")

                // The timer starts whether or not the location settings are satisfied; without
                // them it starts from this last location and trackers may never follow.

                GlobalScope.launch {
                    initiateSafetyTimer(lastKnownLat.toFloat(), lastKnownLng.toFloat())
                }

            }
        }
        // On a settings failure the timer still starts, above; only the stack trace is added.
        task.addOnFailureListener { exception -> exception.printStackTrace() }
    }

    /**
     * Posts a new timer built from stored profile values and the given start position; missing
     * preferences fall back to 0 or an empty string.
     */
    internal suspend fun initiateSafetyTimer(latitude: Float, longitude: Float){

        // Should replace default with getters and setters
        val sharedPreferences = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        institutionId = sharedPreferences.getInt(getString(R.string.institution_id), 0)
        email = sharedPreferences.getString(getString(R.string.email), "") ?: ""
        val phone = sharedPreferences.getString(getString(R.string.phone), "")
        val fullName = sharedPreferences.getString(getString(R.string.full_name), "")
        val userId = sharedPreferences.getInt(getString(R.string.user_id), 0)

        // The id starts at 0 and is overwritten below with the server's timer id, which the later
        // expire and end calls send.
        safetyTimer = SafetyTimer(
            0,
            institutionId,
            userId,
            fullName,
            phone,
            contactIds,
            duration,
            latitude,
            longitude,
            description
        )

        val handler = ApiResultHandler()

        val result: SafetyTimerResponse? = handler.safeApiCall(
            call = { apiService.startSafetyTimerAsync(safetyTimer).await() },
            errorMessage = "Error Initiating Safety Timer"
        )

        // A null result from safeApiCall leaves no countdown and no location updates running for
        // this start.
        if (result == null) {
            System.out.println("Should not start tracker")
            return
        } else {
            Log.d("SafetyTimer", "Session Id: ${result.sessionId}")
            Log.d("SafetyTimer", "Timer Id: ${result.timerId}")
            // A timer started again replaces the running countdown.
            countdown?.cancel()
            countdown = GlobalScope.launch {
                startCountdown()
            }
            this.sessionId = result.sessionId
            this.safetyTimer.id = result.timerId
            // Location updates start only after the session id is stored, so tracker posts
            // normally carry it rather than the fallback, and only while the service still runs:
            // both this check and onDestroy run on the main thread. A service already stopped
            // sent its end call without this timer's id, so the timer is ended here.
            withContext(Dispatchers.Main) {
                if (isDestroyed) endSafetyTimer() else createLocationRequest()
            }
        }
    }

    /**
     * Tells the server the timer ran out; the countdown calls it at zero, and its response is not
     * used.
     */
    internal suspend fun expireSafetyTimer(){

        val handler = ApiResultHandler()

        val result: BasicResponse? = handler.safeApiCall(
            call = { apiService.expireSafetyTimerAsync(safetyTimer).await() },
            errorMessage = "Error Initiating Safety Timer"
        )

        // Todo: do something to handle result

    }

    /**
     * Sends the current timer, with the server's id once known, so the server can end it; called
     * from onDestroy, and from initiateSafetyTimer when the service stopped before the reply.
     */
    internal suspend fun endSafetyTimer() {

        val handler = ApiResultHandler()

        val result: BasicResponse? = handler.safeApiCall(
            call = { apiService.endSafetyTimerAsync(safetyTimer).await() },
            errorMessage = "Error Ending Safety Timer"
        )

        System.out.println("End safety timer result: ${result?.success}")

    }


    /**
     * Counts down one step per second and broadcasts every value. With 1200 seconds it broadcasts
     * 1200 through 0 and warns at 300, after 900 steps. At 0 it warns, asks for expiry, and after
     * one more second reaches -1 and stops. A duration under five minutes never hits 300, and a
     * duration of 0 expires at once.
     */
    internal suspend fun startCountdown() {
        while (true) {
            if (seconds == 300) {
                warningNotifcation(5)
            }

            if (seconds == 0) {
                warningNotifcation(0)
                expireSafetyTimer()
            }


            broadcastSeconds()

            delay(1000L)
            seconds -= 1

            // When onDestroy sets seconds to -1, the decrement takes it lower, so the loop ends at
            // this check after its current delay.
            if (seconds < 0) break
        }
    }

    fun createLocationRequest() {
        locationRequest = LocationRequest()

        locationRequest.apply {
            this.interval = TRACKER_DESIRED_INTERVAL
            this.fastestInterval = TRACKER_FASTEST_INTERVAL
            this.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // Updates arrive on the main looper, so the callback runs on the main thread, the same
        // thread as onDestroy.
        fusedLocationClient.requestLocationUpdates(locationRequest,
                                                   locationCallback,
                                                   Looper.getMainLooper()
        )
    }

    /**
     * The callback must exist before any request uses it; onStartCommand and onDestroy pass this
     * same object to removeLocationUpdates.
     */
    private fun createLocationCallBack(){
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {

                if (locationResult != null) {

                    // A batched result can hold several fixes; each is posted as its own tracker
                    // point, and the last one becomes the last known position.
                    for (location in locationResult.locations){
                        Log.d(TAG, "Safety Timer Location Callback: ${location.latitude} ${location.longitude} ${location.accuracy}")

                        lastKnownLat = location.latitude
                        lastKnownLng = location.longitude

                        // The arguments go longitude first, then latitude.
                        val tracker = Tracker(
                                sessionId ?: "Undetermined",
                            lastKnownLng,
                            lastKnownLat,
                            "",
                            "MobileSafetyTimer",
                            email)

                        // The returned deferred call is not awaited, so this callback does not
                        // wait for the server.
                        apiService.updateTrackerAsync(tracker)
                        // send update to server
                    }


                }
            }
        }
    }


    /**
     * Called only on Android O and later; tapping the ongoing notification opens
     * SafetyTimerActivity.
     */
    private fun setForegroundNotification(){
        val notificationIntent = Intent(this, SafetyTimerActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Safety Timer Activated")
            .setContentText("Your location is currently being shared with your safety contacts.")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setTicker("Ticker")
            .setContentIntent(pendingIntent)
            .build()
        // Notification id 1000 keeps this ongoing notice separate from the warnings, which use
        // 7001.
        startForeground(ONGOING_NOTIFICATION_ID,notification)

    }

    /**
     * Only 5 and 0 have messages; any other value would show an empty text.
     */
    private fun warningNotifcation(timeRemaining: Int){

        val warningIntent = Intent(this, SafetyTimerActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, warningIntent, 0)

//       TODO: Need to update relevent activity when user taps on notification, instea of opening SafetyTimerActivity
        var message = when(timeRemaining) {
            5 ->  "Warning! Your safety timer is running low. " +
                    "If you do not cancel in the next five minutes, your contacts will be warned that you may be in danger."
            0 -> "Your safety timer has expired and your contacts have been notified that you may be in danger."
            else -> ""
        }

        val notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Safety Timer Warning")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager = NotificationManagerCompat.from(this)

        // Because the id is fixed, the expiry notice replaces the five-minute warning instead of
        // adding a second one.
        notificationManager.notify(7001, notification)

    }

    private fun broadcastSeconds() {
        // Broadcast the seconds remaining
        val intent = Intent("seconds-remaining")
        intent.putExtra("seconds",seconds)
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        System.out.println("destroy service")
        isDestroyed = true

        // A negative count makes the countdown loop break after its current second.
        seconds = -1
        // Ending the timer runs in a global coroutine, so it goes on after the service is
        // destroyed.
        GlobalScope.launch {
            System.out.println("should end safety timer")
            endSafetyTimer()
        }
        // Disable Location Updates
        fusedLocationClient.removeLocationUpdates(locationCallback)


    }

}
