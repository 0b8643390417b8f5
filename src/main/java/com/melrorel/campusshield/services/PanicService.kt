/*
 * Runs a panic alert as a started service that opens a SignalR hub connection and looks up the
 * device location at the same time. A coroutine polls the hub until it connects, and a geofence
 * check runs on the last cached location. attemptPanicToHub sends the panic only once both have
 * succeeded. A "PanicResult" message from the hub then either starts streaming tracker updates
 * from periodic location callbacks or stops the service. Outcomes reach the UI as local
 * "panic-response" broadcasts.
 */
package com.melrorel.campusshield.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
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
import com.microsoft.signalr.HubConnectionState
import com.melrorel.campusshield.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.helpers.Wifi
import com.melrorel.campusshield.models.GeofenceChecker
import com.melrorel.campusshield.models.GeofenceResponse
import com.melrorel.campusshield.models.Panic
import com.melrorel.campusshield.models.Tracker
import com.squareup.moshi.Moshi

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PanicService : Service() {

    /**
     * Notification id passed to startForeground; it is used only by setForegroundNotification.
     */
    val ONGOING_NOTIFICATION_ID: Int = 1000
    /**
     * Both intervals are in milliseconds: updates are requested every 5 s and accepted no faster
     * than every 3 s.
     */
    val TRACKER_DESIRED_INTERVAL: Long = 5000
    val TRACKER_FASTEST_INTERVAL: Long = 3000
    val TAG = "Tracker"
    lateinit var locationCallback: LocationCallback
    lateinit var locationRequest: LocationRequest
    lateinit var settingsClient: SettingsClient
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var mContext: Context

    /**
     * These stay 0.0 until a location arrives, and a null cached location also writes 0.0, so
     * coordinates of 0.0 can reach the geofence check and the panic.
     */
    internal var lastKnownLat = 0.0
    internal var lastKnownLng = 0.0

    private var bssid: String = ""

    private var email = ""

    private val signalRService = SignalRService()

    private val apiService: MelroRelApiService = MelroRelApiService.Factory.getMelroRelApi()

    /**
     * Set by the PanicResult handler; until then tracker updates send "Undetermined" as the
     * session.
     */
    private var sessionId:String? = null

    /**
     * Written only by checkConnectionStatus, once the hub reports CONNECTED.
     */
    private var hasConnected = false

    /**
     * Set once the geofence check passes or its retries run out, whichever comes first.
     */
    internal var hasReceivedLocation = false

    private var hasAttemptedPanic = false

    /**
     * Counts failed geofence checks; checkLocation compares it against 1 to decide when to stop
     * retrying.
     */
    internal var locationAttempts = 0

    /**
     * Gates the location callback: tracker updates are dropped until the hub answers PanicResult
     * with "true".
     */
    private var hasConfirmedGeofence = false

    internal var institutionId: Int? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Order matters here: locationCallback and fusedLocationClient must exist before
     * createLocationRequest, whose success listener passes both to requestLocationUpdates.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        signalRService.openConnection()
        setListenersForHub()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        val sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // A missing key yields 0, so institutionId is non-null from here on.
        institutionId = sharedPref.getInt(getString(R.string.institution_id), 0)
        createLocationCallBack()
        createLocationRequest()
        checkLocation()
        // The polling suspends on GlobalScope, so onStartCommand returns without waiting for the
        // hub.
        GlobalScope.launch {
            checkConnectionStatus()
        }
        // The foreground notification is posted only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            setForegroundNotification()
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    private fun setListenersForHub(){
        // All three arguments arrive as strings, and only the exact text "true" counts as
        // confirmation. The response is broadcast before any stopSelf, so listeners get the
        // dispatch number in both cases.
        signalRService.hubConnection.on("PanicResult", {shouldStartTracker, dispatchNumber, session ->
            Log.d(TAG,"Should start tracker: $shouldStartTracker, Dispatch Number: $dispatchNumber, Session: $session")
            broadcastPanicResponse(dispatchNumber,shouldStartTracker == "true")
            sessionId = session
            if(shouldStartTracker == "true") hasConfirmedGeofence = true else stopSelf()
        }, String::class.java, String::class.java, String::class.java)
    }

    /**
     * Polls the hub every 500 ms. failedChecks counts polls, so the loop gives up
     * after 21 failed checks (about 10.5 s). The local hasConnected shadows the field, which is
     * copied over only on success.
     */
    internal suspend fun checkConnectionStatus(){
        var hasConnected = false
        var failedChecks = 0
        while(!hasConnected){
            println("Checking signalR connection")
            if(signalRService.hubConnection.connectionState == HubConnectionState.CONNECTED){
                hasConnected = true
                println("SignalR has connected")
                this.hasConnected = hasConnected
                attemptPanicToHub()
            }
            else{
                if (failedChecks > 20) {
                    broadcastPanicResponse("911", false)
                    stopSelf()
                    break
                }
                failedChecks++
                delay(500)
            }
        }
    }

    /**
     * Uses the provider's cached last location rather than waiting for a fresh fix, and this path
     * calls itself again for each retry.
     */
    internal fun checkLocation(){
        println("attempting to get location")
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            lastKnownLat = location?.latitude ?: 0.0
            lastKnownLng = location?.longitude ?: 0.0
            Log.d(TAG, "Check Location: ${location?.latitude} ${location?.longitude} ${location?.accuracy}")
            // Retries the geofence check up to twice before sending the panic anyway
            GlobalScope.launch {
                val geofenceResponse = checkGeoFence(lastKnownLat.toFloat(),lastKnownLng.toFloat(),institutionId ?: 0)
                // Trace: the first call fails with attempts 0 and becomes 1, and the second fails
                // and becomes 2. The third call proceeds whatever the geofence result, because 2 >
                // 1.
                if(geofenceResponse.success || locationAttempts > 1){
                    hasReceivedLocation = true
                    attemptPanicToHub()
                }
                else{
                    locationAttempts++
                    delay(5000)
                    checkLocation()
                }
            }
        }
    }

    /**
     * safeApiCall's result is treated as nullable; a null becomes GeofenceResponse(false), which
     * checkLocation counts as a failed check.
     */
    internal suspend fun checkGeoFence(lat: Float, lng: Float, institutionId: Int): GeofenceResponse {

        val checker = GeofenceChecker(institutionId, lat, lng)
        val handler = ApiResultHandler()
        val result = handler.safeApiCall(call = {apiService.checkForGeofenceAsync(checker).await()},errorMessage = "Error Checking Geofences")
        println("Did hit geofence: ${result?.success ?: false}")
        return result ?: GeofenceResponse(false)
    }

    /**
     * The panic needs both the hub connection and a location. hasAttemptedPanic makes sure it is
     * sent at most once, even though both paths call here, each from its own thread: the lock lets
     * the second caller see the first one's flag.
     */
    @Synchronized
    internal fun attemptPanicToHub(){

        // Either prerequisite path may arrive first; whichever call finds both flags true does the
        // send.
        if(hasConnected && hasReceivedLocation){
            if(hasAttemptedPanic) return
            hasAttemptedPanic = true
            // mContext is assigned here, and the location callback later uses it to read the
            // BSSID.
            mContext = this
            val sharedPref = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            email = sharedPref.getString(getString(R.string.email),"") ?: ""
            val phone = sharedPref.getString(getString(R.string.phone),"")
            val fullName = sharedPref.getString(getString(R.string.full_name), "")
            val pin = sharedPref.getString(getString(R.string.secure_pin),"")
            val token = sharedPref.getString(getString(R.string.mobile_auth_token),"")
            val uuid = sharedPref.getString(getString(R.string.uuid),"")
            val wifi = Wifi(mContext)
            bssid = wifi.getBssid() ?: ""
            val panic = Panic(institutionId ?: 0, lastKnownLng, lastKnownLat, bssid, fullName, email, phone, uuid, pin, token, 3)

            // The Panic is serialized with Moshi, and the resulting JSON string is the single
            // argument of the MobilePanic hub call.
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter<Panic>(Panic::class.java)
            val json = jsonAdapter.toJson(panic)
            try{

                signalRService.hubConnection.send("MobilePanic", json)
            }
            catch (e: Exception){
                println("Exception to panic attempt ${e.message}")
                // As when the hub never connects: listeners get "911" and the service stops.
                broadcastPanicResponse("911", false)
                stopSelf()
            }
        }
    }

    /**
     * Checks the device location settings against the request first. Updates are requested only on
     * success; a failure is just printed, so no tracker updates follow.
     */
    fun createLocationRequest() {
        locationRequest =  LocationRequest().apply {
            interval = TRACKER_DESIRED_INTERVAL
            fastestInterval = TRACKER_FASTEST_INTERVAL
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        settingsClient = LocationServices.getSettingsClient(this)

        val locationSettingsResponseTask: Task<LocationSettingsResponse> = settingsClient.checkLocationSettings(builder.build())

        // Updates are delivered on the main looper, so the callback runs on the main thread.
        locationSettingsResponseTask.addOnSuccessListener { response: LocationSettingsResponse? ->
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    Looper.getMainLooper())
        }
        locationSettingsResponseTask.addOnFailureListener { exception ->
            exception.printStackTrace()
        }
    }

    /* creating LocationCallBack */
    private fun createLocationCallBack() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // Locations before geofence confirmation are dropped entirely, without updating
                // lastKnownLat or lastKnownLng.
                if(!hasConfirmedGeofence) return
                locationResult?.let {
                    // A batched result sends one tracker update per location, each with a freshly
                    // read BSSID.
                    for (location in it.locations) {
                        Log.d(TAG, "Panic Location Callback: ${location.latitude} ${location.longitude} ${location.accuracy}")
                        lastKnownLat = location.latitude
                        lastKnownLng = location.longitude
                        bssid = Wifi(mContext).getBssid() ?: ""
                        apiService.updateTrackerAsync(Tracker(sessionId ?: "Undetermined", lastKnownLng, lastKnownLat, bssid, "MobilePanic", email))
                    }
                }
            }
        }
    }

    private fun setForegroundNotification() {
        // Tapping the notification opens EmergencyActivity, using request code 0 and no
        // PendingIntent flags.
        val pendingIntent: PendingIntent = Intent(this, EmergencyActivity::class.java).let { notificationIntent ->
            PendingIntent.getActivity(this, 0, notificationIntent, 0)
        }

        // The channel id is PRIMARY_NOTIFICATION_CHANNEL_ID, so that channel has to exist already
        // on O and later.
        val notification: Notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Emergency Activated")
            .setContentText("Your location is currently being shared with safety services.")
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setTicker("Ticker")
            .setContentIntent(pendingIntent).build()

        startForeground(ONGOING_NOTIFICATION_ID, notification)

    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process for
     * "panic-response" receive it.
     */
    private fun broadcastPanicResponse(dispatchNumber: String, shouldStartTracker: Boolean) {
        val intent = Intent("panic-response")
        intent.putExtra("dispatchNumber", dispatchNumber)
        intent.putExtra("shouldStartTracker", shouldStartTracker)
        LocalBroadcastManager.getInstance(this@PanicService).sendBroadcast(intent)
    }

    /**
     * Stops location updates and closes the hub connection; this relies on onStartCommand having
     * already initialized fusedLocationClient and locationCallback.
     */
    override fun onDestroy() {
        super.onDestroy()
        println("destroy service")
        fusedLocationClient.removeLocationUpdates(locationCallback)
        signalRService.closeConnetion()
    }

}
