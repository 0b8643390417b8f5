/*
 * Posts a mass notification only if the device is inside one of the geofence polygons sent with
 * it. Each start takes the message, polygon string and id from the intent and builds a location
 * callback. If fine-location permission is granted, it asks for high-accuracy updates and checks
 * the last known location. CheckLocationAndSubmitListener runs that check: inside a polygon it
 * shows the notification, stores a row through NotificationRepository and stops the service;
 * otherwise it retries until attemptThreshold looks are used. The lastKnownLat and lastKnownLng
 * fields are written by both the update callback and the listener and read by
 * checkLocationAgainstGeofences.
 */
package com.melrorel.campusshield.services

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.RingtoneManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import com.melrorel.campusshield.repositories.NotificationRepository

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MassNoteService : Service() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var locationRequest: LocationRequest
    lateinit var settingsClient: SettingsClient
    lateinit var locationCallback: LocationCallback
    val TAG = "Tracker";
    /**
     * The listener runs the polygon test only after copying a non-null last location here, so the
     * 0.0 defaults are never what gets tested.
     */
    internal var lastKnownLat: Double = 0.0;
    internal var lastKnownLng: Double = 0.0;
    private var hasRecievedFreshLocation = false
    internal var numAttempts = 0;
    internal val attemptThreshold = 3;

    internal var message: String = ""
    private var polygonString: String = ""
    internal var notificationId: Int = 0;

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Each value keeps its previous one when the intent or its extras are null. A Bundle
        // without "notificationId" gives 0 from getInt rather than null, so that elvis applies
        // only when there are no extras.
        message = intent?.getExtras()?.getString("message") ?: message
        polygonString = intent?.getExtras()?.getString("polygonString") ?: polygonString
        notificationId = intent?.getExtras()?.getInt("notificationId") ?: notificationId
        // A start while running replaces the earlier location updates rather than adding to them.
        if (::locationCallback.isInitialized) fusedLocationClient.removeLocationUpdates(locationCallback)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The callback must exist before createLocationRequest, because its settings-success
        // listener passes locationCallback to requestLocationUpdates.
        createLocationCallBack()
        if (!isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Without fine-location permission the service stops before any location request, so
            // no notification is shown.
            stopSelf()
            return START_STICKY
        }
        createLocationRequest()
        checkLocationAndSubmit()
        return START_STICKY

    }

    internal fun checkLocationAndSubmit() {
        // get last known location
        fusedLocationClient.lastLocation.addOnSuccessListener(CheckLocationAndSubmitListener(this))

    }

    fun createLocationRequest() {
        // Updates arrive every 5 s and no faster than every 3 s. They start only once the settings
        // check succeeds; on failure only the last-known location is used.
        locationRequest = LocationRequest().apply {
            interval = 5000

            fastestInterval = 3000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        settingsClient = LocationServices.getSettingsClient(this)
        val task = settingsClient.checkLocationSettings(builder.build())
        task.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
                // Updates are delivered on the main looper, the same thread that runs the delayed
                // retries, so the lat/lng fields are written and read on one thread.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            }
        })
        task.addOnFailureListener(LocationRequestFailureListener);



    }

    private fun createLocationCallBack() {

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {


                if (locationResult != null) {
                    // When a result holds several locations, only the last one remains in the
                    // fields.
                    for (location in locationResult.locations) {
                        Log.d(TAG, "Panic Location Callback: ${location.latitude} ${location.longitude} ${location.accuracy}")
                        lastKnownLat = location.latitude;
                        lastKnownLng = location.longitude;
                        hasRecievedFreshLocation = true
                    }
                }
            }
        }

    }

    // polygons are separated by '&', points by '|', and each point is "lat@lng"
    internal fun checkLocationAgainstGeofences(): Boolean{
        try {
            // dropLastWhile discards empty pieces left by a trailing separator. An empty
            // polygonString yields no polygons, so the method returns false.
            val polys = polygonString.split(Regex("&")).dropLastWhile { it.isEmpty() }

            val lat = lastKnownLat
            val lng = lastKnownLng

            for (thisPolyStr in polys) {

                val polygonPoints = thisPolyStr.split(Regex("\\|")).dropLastWhile { it.isEmpty() }

                val lats = mutableListOf<Double>()
                val lngs = mutableListOf<Double>()
                for (point in polygonPoints) {

                    val latlng = point.split(Regex("@")).dropLastWhile { it.isEmpty() }

                    // A point without "@", or a part that is not a number, throws here. The catch
                    // below then ends the whole check with false, even if a later polygon would
                    // contain the location.
                    lats.add(latlng[0].toDouble())
                    lngs.add(latlng[1].toDouble())

                }

                var j: Int
                var result = false

                // ray casting: toggle on every polygon edge crossed
                j = polygonPoints.size - 1
                // Example: for the square 0@0|0@10|10@10|10@0 with the location at (5, 5), only
                // the edge i=2, j=1 straddles lat 5. Its crossing longitude is 10, and 5 < 10, so
                // result flips once to true.
                for (i in 0 until polygonPoints.size) {
                    // The division runs only after the first test shows the two vertex latitudes
                    // straddle lat, so its divisor is never zero.
                    if (lats[i] > lat != lats[j] > lat &&
                            lng < (lngs[j] - lngs[i]) * (lat - lats[i]) / (lats[j] - lats[i]) + lngs[i]) {
                        result = !result
                    }
                    j = i
                }

                Log.d("Polygons", "Location in polygon? : ${if (result) "true" else "false"}")

                if (result) {
                    // The first polygon that contains the location ends the search.
                    return true
                }
            }
        } catch(ex: Exception){
            ex.printStackTrace()
        }
        return false

    }

    internal fun insertToLocalDB() {
        // The insert runs in GlobalScope rather than a scope tied to the service, so it goes on
        // after the listener calls stopSelf right after launching it.
        GlobalScope.launch {
            val notificationDao = AppRoomDatabase.getDatabase(this@MassNoteService, this).notificationDao()
            val repo: NotificationRepository = NotificationRepository(notificationDao)
            var notification = Notification(notificationId, notificationId,  "Mass Notification", message, "massNote", null)
            repo.insert(notification)
        }
    }

    internal fun sendNotification(messageBody: String, id: Int) {


        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("notificationId", notificationId)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // With request code 0 and FLAG_ONE_SHOT, the pending intent works for a single tap. The
        // activity receives notificationId from the field, while the notification is posted under
        // the id parameter.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("New Mass Notification")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(id, notificationBuilder.build())
    }

    override fun onDestroy() {
        super.onDestroy()
        fusedLocationClient.removeLocationUpdates(locationCallback)
        println("Destroying TipService")
    }
}

/**
 * Takes the last location: inside one of the message's polygons it posts the notification, stores
 * the row and stops; outside or without a fix it looks again 5 s later, attemptThreshold looks in
 * all, then stops.
 */
class CheckLocationAndSubmitListener(private val service: MassNoteService) : OnSuccessListener<Location?> {
    override fun onSuccess(location: Location?) {
        if (location != null) {
            service.lastKnownLat = location.latitude
            service.lastKnownLng = location.longitude
        }
        if (location != null && service.checkLocationAgainstGeofences()) {
            service.sendNotification(service.message, service.notificationId)
            service.insertToLocalDB()
            service.stopSelf()
        } else if (++service.numAttempts < service.attemptThreshold) {
            Handler(Looper.getMainLooper()).postDelayed({ service.checkLocationAndSubmit() }, 5000)
        } else {
            service.stopSelf()
        }
    }
}

/**
 * A failed settings check only means no fresh updates; the last location is still checked.
 */
object LocationRequestFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        e.printStackTrace()
    }
}
