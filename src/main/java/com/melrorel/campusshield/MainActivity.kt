/*
 * Hosts the main screen: a page area switched by bottom navigation, a panic slider, and a
 * full-screen frame for feature overlays. Other code opens an overlay by sending a local
 * "feature-click" broadcast whose "feature" extra picks the fragment placed in that frame;
 * closeOverlay or the back button hides it. Each resume rereads the institution colors and logo,
 * then rebuilds the slider and page fragments, reusing currentPrimaryFragment when it is set.
 * onStart sends users not marked as logged in to registration, and a "refresh-settings" broadcast
 * relaunches the activity. Both receivers are registered in onCreate and unregistered in
 * onDestroy.
 */
package com.melrorel.campusshield

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.featureOverlays.MentalHealthOverlayFragment
import com.melrorel.campusshield.featureOverlays.NotificationOverlayFragment
import com.melrorel.campusshield.featureOverlays.ResourceOverlayFragment
import com.melrorel.campusshield.featureOverlays.SafetyMapOverlayFragment
import com.melrorel.campusshield.featureOverlays.SafetyTimerOverlayFragment
import com.melrorel.campusshield.featureOverlays.TipOverlayFragment
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.lightenColorBy
import com.melrorel.campusshield.main.ChatFragment
import com.melrorel.campusshield.main.HomeFragment
import com.melrorel.campusshield.main.ProfileFragment
import com.melrorel.campusshield.registration.RegistrationActivity
import com.squareup.picasso.Picasso

/**
 * Implements the interaction listeners of the page and overlay fragments, so those fragments can
 * call back into this activity, for example through closeOverlay.
 */
class MainActivity(): AppCompatActivity(), HomeFragment.OnFragmentInteractionListener,
    ProfileFragment.OnFragmentInteractionListener,
    ChatFragment.OnFragmentInteractionListener, TipOverlayFragment.OnFragmentInteractionListener,
    SafetyTimerOverlayFragment.OnFragmentInteractionListener,
    ResourceOverlayFragment.OnFragmentInteractionListener,
    SafetyMapOverlayFragment.OnFragmentInteractionListener,
    NotificationOverlayFragment.OnFragmentInteractionListener
{

    // Public and only read here; when it is still null, onResume shows a new HomeFragment.
    var currentPrimaryFragment: Fragment? = null
    // Holds the exact overlay instance that was attached last, so closeOverlay can remove it; it
    // is not cleared after removal.
    private var latestOverlayFragment: Fragment? = null
    // Only feeds the log line in mMessageReceiver.
    private var broadcastsReceived = 0
    private val apiService = MelroRelApiService.getMelroRelApi()
    // Hex color strings that must be parseable by Color.parseColor; they hold the constants until
    // setAppColors swaps in the AppColors values.
    private var emergencyColor: String = APP_COLOR_EMERGENCY
    private var primaryColor: String = APP_COLOR_PRIMARY

    // Created with this activity and attached to the bottom navigation view on every resume.
    private val onNavigationItemSelectedListener = NavigationListener(this)

    //A broadcast receiver to handle feature clicks
    private val mMessageReceiver = object : BroadcastReceiver() {
        // A missing or unknown "feature" leaves nextFragment null, so nothing on screen changes.
        // For example, feature "notification" with "message" and "date" extras gives a
        // NotificationOverlayFragment built from those two strings, and most other features pass
        // "featureLabel".
        override fun onReceive(context: Context, intent: Intent) {
            broadcastsReceived++
            System.out.println("broadcasts received $broadcastsReceived")
            val feature = intent.getStringExtra("feature")
            val featureLabel = intent.getStringExtra("featureLabel")
            val incomingMessage = intent.getStringExtra("message")
            val incomingTimestamp = intent.getStringExtra("date")
            var nextFragment: Fragment? = null
            when (feature) {
                //pick a Fragment or nothing if the overlay should not be shown
                "timer" -> {
                    nextFragment = SafetyTimerOverlayFragment.newInstance(featureLabel)
                }
                "resource" -> {
                    nextFragment = ResourceOverlayFragment.newInstance(featureLabel)
                }
                "health" -> {
                    // The health overlay is built without the label.
                    nextFragment = MentalHealthOverlayFragment()
                }
                "tip" -> {
                    nextFragment = TipOverlayFragment.newInstance(featureLabel)
                }
                "map" -> {
                    nextFragment = SafetyMapOverlayFragment.newInstance(featureLabel)
                }
                "notification" -> {
                    nextFragment =
                        NotificationOverlayFragment.newInstance(incomingMessage, incomingTimestamp)
                }
            }
            //If the invoked feature has an overlay attached, attach it to the
            //FrameLayout holding the overlays and make it visible.
            nextFragment?.let { next ->
                latestOverlayFragment = next
                val ft = supportFragmentManager.beginTransaction()
                ft.replace(R.id.featureOverlay, next)
                // commitAllowingStateLoss lets the replace go through even if the broadcast
                // arrives after the activity saved its state, at the cost of that change not being
                // restored.
                ft.commitAllowingStateLoss()
                val featureOverlayLayout = findViewById<FrameLayout>(R.id.featureOverlay)
                // The frame stays GONE until an overlay is attached, so showing it must follow the
                // replace.
                featureOverlayLayout.visibility = View.VISIBLE
            }
        }
    }

    //Restarts the activity with its current intent when the settings change
    private val mRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The local name shadows the broadcast parameter and refers to the activity's
            // launching intent. Finishing and restarting with it keeps the same extras, so a
            // launch that asked for permissions asks again.
            val intent = this@MainActivity.intent
            finish()
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies when the layout is inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        createNotificationChannel()
        // LocalBroadcastManager only delivers broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver, IntentFilter("feature-click"))
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mRefreshReceiver, IntentFilter("refresh-settings"))
        //if the launching intent asks for it, request fine location and call phone permissions
        if(intent.extras?.getBoolean("requestPermissions", false) == true){
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
            // Request code 11110 gets no extra handling in onRequestPermissionsResult; only 11117
            // does.
            ActivityCompat.requestPermissions(this, permissions, 11110)
        }
    }
    override fun onResume() {
        super.onResume()
        System.out.println("Resuming Main Activity")
        // Colors must be refreshed before the slider is built below, because it receives
        // emergencyColor and primaryColor.
        setAppColors()
        val schoolLogoUrl = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
            .getString(getString(R.string.institution_logo_url),"")
        // A missing or blank logo URL leaves the header image as it is.
        if(!schoolLogoUrl.isNullOrBlank()) {
            Picasso.get().load(schoolLogoUrl).into(findViewById<ImageView>(R.id.headerImage))
        }
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        setAppColors()
        // Reuses the page that was last chosen; otherwise the home page is shown.
        val fragment = currentPrimaryFragment ?: HomeFragment()
        supportFragmentManager.beginTransaction().apply {
            // The slider is recreated on every resume in non-tutorial mode, so it always carries
            // the latest colors.
            replace(R.id.sliderFragment, PanicSliderFragment.newInstance(
                isTutorial = false,
                emergencyColor = emergencyColor,
                backgroundColor = primaryColor))
            replace(R.id.pageFragment, fragment)
            commit()
        }
        val locationWarningLayout = findViewById<ConstraintLayout>(R.id.locationWarning)
        // Tapping the warning requests location with code 11117, whose result handler may open the
        // app settings.
        locationWarningLayout.setOnClickListener {
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            ActivityCompat.requestPermissions(this, permissions, 11117)
        }
        //If the location permission is not granted, show a button allowing the user to enable it
        if(isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)){
            findViewById<ConstraintLayout>(R.id.locationWarning).visibility = View.GONE
        }else{
            findViewById<ConstraintLayout>(R.id.locationWarning).visibility = View.VISIBLE
        }
    }
    override fun onStart() { //Start the registration activity if the person is not logged in
        super.onStart()
        val sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
        )
        // The default is false, so missing preferences also lead to registration. This activity is
        // not finished and stays beneath the registration screen.
        val isLoggedIn = sharedPref.getBoolean(getString(R.string.is_logged_in), false)
        if (!isLoggedIn) {
            val goToRegistrationIntent = Intent(this, RegistrationActivity::class.java)
            startActivity(goToRegistrationIntent)
        }
    }

    private fun setAppColors() {
        val appColors = AppColors(this)
        emergencyColor = appColors.appColorEmergency
        primaryColor = appColors.appColorPrimary
        // The warning background uses the primary color lightened by 85, the icon uses the
        // emergency color and the chat button is tinted with the primary color.
        findViewById<ConstraintLayout>(R.id.locationWarning).setBackgroundColor(
            Color.parseColor(primaryColor).lightenColorBy(85f)
        )
        findViewById<TextView>(R.id.locationWarningIcon).setTextColor(Color.parseColor(emergencyColor))
        val chatButton = findViewById<FloatingActionButton>(R.id.buttonChat)
        chatButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor(primaryColor))
    }


    override fun closeOverlay() {
        // Only the last attached overlay is removed. The frame is hidden even when no overlay was
        // ever attached.
        if(latestOverlayFragment != null) {
            supportFragmentManager.beginTransaction().remove(latestOverlayFragment!!).commit()
        }
        val featureOverlayLayout = findViewById<FrameLayout>(R.id.featureOverlay)
        featureOverlayLayout.visibility = View.GONE
    }


    override fun onBackPressed() {
        System.out.println("back button pressed")
        val featureOverlayLayout = findViewById<FrameLayout>(R.id.featureOverlay)
        // Back with an overlay showing only hides the frame. The fragment stays attached until the
        // next overlay replaces it or closeOverlay removes it.
        if(featureOverlayLayout.visibility == View.VISIBLE) {
            featureOverlayLayout.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    //creates a notification channel and registers it in the notification manager. API Level >= O
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.primary_notification_channel_name)
            val descriptionText = getString(R.string.primary_notification_channel_description)
            // Because this runs on every onCreate, later calls reuse the channel already
            // registered under PRIMARY_NOTIFICATION_CHANNEL_ID and update its name and
            // description.
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                    NotificationChannel(PRIMARY_NOTIFICATION_CHANNEL_ID, name, importance).apply {
                        description = descriptionText
                    }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the banner's location request (11117) is handled, and that handling only logs or
        // opens settings.
        when (requestCode) {
            11117 -> {
                System.out.println("request code: $requestCode")
                if (isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    System.out.println("permission has been granted")
                } else {
                    // After a denial, a false rationale result is read as the user having chosen
                    // never to be asked again. The app details settings page is then opened so
                    // location can be enabled by hand.
                    if (isUserCheckNeverAskAgain()) {
                        System.out.println("user requested never to be asked again")
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )
                        // The settings screen is started with FLAG_ACTIVITY_NEW_TASK, so it opens
                        // in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    // Returns true whenever the system would not show a rationale for fine location. This is also
    // the case before the permission was ever requested, so the answer is only meaningful right
    // after a denial.
    fun isUserCheckNeverAskAgain(): Boolean {
        return !ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the two registrations in onCreate, so neither receiver outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver)
    }
}
