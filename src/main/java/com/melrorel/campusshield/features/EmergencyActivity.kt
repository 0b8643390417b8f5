/*
 * Runs the emergency screen. On creation it paints the emergency color, shows a spinner under the
 * gathering-location text, and starts PanicService. If fine location permission is missing, it
 * instead opens the dialer preset to 911 and closes. Replies come back as a local "panic-response"
 * broadcast carrying a dispatch number and a tracker flag, and the receiver turns them into a call
 * confirmation or a dialer hand-off. When tracking continues, a PIN pad replaces the spinner and
 * the screen stays open until the stored PIN is entered.
 */
package com.melrorel.campusshield.features

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.accessories.SpinnerFragment
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.services.PanicService

/**
 * Implements PinFragment's listener so that the PIN pad's submitPin call decides whether the
 * screen may close.
 */
class EmergencyActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {

    private var mVisible: Boolean = false
    /**
     * Every hide and show runnable is posted on this one handler, so removeCallbacks can cancel a
     * pending step before another is queued.
     */
    private val mHideHandler = Handler()
    private val mHidePart2Runnable = Runnable {

    }
    private val mShowPart2Runnable = Runnable {
        // Delayed display of UI elements
        val actionBar = supportActionBar
        actionBar?.show()
    }
    private val mHideRunnable = Runnable { hide() }

    /**
     * Messages arrive only while the screen is resumed, because the receiver is registered in
     * onResume and unregistered in onPause.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val dispatchNumber = intent.getStringExtra("dispatchNumber")
            val shouldStartTracker = intent.getBooleanExtra("shouldStartTracker", false)
            println("Receiver Got message: $dispatchNumber")
            // Without CALL_PHONE, the number goes to the dialer for the user to place. With it, a
            // dialog asks first and then calls directly with ACTION_CALL.
            if(!isPermissionGranted(this@EmergencyActivity, android.Manifest.permission.CALL_PHONE)){
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + dispatchNumber)
                startActivity(intent)
                // Without tracking, the screen's job ends once the dialer opens. With tracking, it
                // stays for the PIN step below.
                if(!shouldStartTracker) {
                    finish()
                }
            }else {
                val builder: AlertDialog.Builder? = this@EmergencyActivity.let {
                    AlertDialog.Builder(this@EmergencyActivity)
                }
                builder?.setMessage("Emergency Number: " + dispatchNumber)
                    ?.setPositiveButton("Dial") { _, _ ->
                        // Call permission is granted, so place the call directly
                        val callIntent = Intent(Intent.ACTION_CALL)
                        callIntent.data = Uri.parse("tel:" + dispatchNumber)
                        startActivity(callIntent)
                        if(!shouldStartTracker) {
                            finish()
                        }
                    }
                    ?.setNegativeButton("Cancel") { _, _ ->
                        if(!shouldStartTracker) {
                            finish()
                        }
                    }
                val alertDialog = builder!!.create()
                // Both flags stop the user from dismissing the dialog except through Dial or
                // Cancel, so the finish-or-stay decision is always made.
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
            }
            // This runs right after either branch without waiting for the dialog's answer, so the
            // PIN pad replaces the spinner while the dialog is still open.
            if(shouldStartTracker){
                val description = findViewById<TextView>(R.id.emergencyPinDescription)
                description.setText(getString(R.string.emergency_pin_directions))
                val ft = supportFragmentManager.beginTransaction()
                ft.replace(R.id.emergencySecurePin, pinFragment)
                ft.commit()
            }
        }
    }

    /**
     * Built in onCreate, before onResume registers the receiver, so the receiver and submitPin can
     * use it without an initialization check.
     */
    private lateinit var pinFragment: PinFragment


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appColors = AppColors(this)
        val backgroundColor = appColors.appColorEmergency
        setContentView(R.layout.activity_emergency)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        mVisible = true
        val backgroundView: ConstraintLayout = findViewById(R.id.backgroundEmergency)
        // Color.parseColor throws IllegalArgumentException on a color string it cannot parse,
        // which would stop the screen from opening.
        backgroundView.setBackgroundColor(Color.parseColor(backgroundColor))

        pinFragment = PinFragment.newInstance(4, backgroundColor, "#ffffff")

        val description = findViewById<TextView>(R.id.emergencyPinDescription)
        description.setText(getString(R.string.emergency_gathering_location))
        val ft = supportFragmentManager.beginTransaction()
        // The spinner holds the PIN slot until the receiver swaps in pinFragment.
        ft.replace(R.id.emergencySecurePin, SpinnerFragment())
        ft.commit()

        // Without location permission no tracking service starts; the user lands in the dialer and
        // this screen closes at once.
        if(!isPermissionGranted(this@EmergencyActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)){
            var intent: Intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:911")
            startActivity(intent)
            finish()
        }else{
            var intent = Intent(this@EmergencyActivity, PanicService::class.java)
            // From Android O a background start must use startForegroundService, after which the
            // service is expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }
    }

    /**
     * Schedules a call to hide() in [delayMillis], canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // Cancelling first leaves a single pending hide, timed from the latest call.
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver, IntentFilter("panic-response")
        )
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100)
    }

    override fun submitPin(pin: String) {
        val pinFromPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(getString(R.string.secure_pin),"")
        // Only an exact match with the stored PIN closes the screen, and finishing leads to
        // onDestroy, which stops PanicService.
        if(pinFromPref == pin){
            finish()
        }else{
            // A wrong entry clears the pad and shows a message; this code sets no limit on
            // attempts.
            pinFragment.clearPin()
            showSnackBar("Pin does not match. Please enter the correct pin and try again.")
        }
    }

    private fun showSnackBar(message: String){
        val backgroundView: ConstraintLayout = findViewById(R.id.backgroundEmergency)
        Snackbar.make(backgroundView, message, Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
    }

    companion object {
        /**
         * Whether or not the system UI should be auto-hidden after
         * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
         */
        private val AUTO_HIDE = true

        /**
         * If [AUTO_HIDE] is set, the number of milliseconds to wait after
         * user interaction before hiding the system UI.
         */
        private val AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Delay in milliseconds before the second hide or show step runs.
         */
        private var UI_ANIMATION_DELAY = 300
    }

    private fun hide() {
        // Hide UI first
        val actionBar = supportActionBar
        actionBar?.hide()
        mVisible = false

        // Schedule the second hide step after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        // Cancelling the show step keeps a late show from re-displaying the bar after this hide;
        // the second hide step follows UI_ANIMATION_DELAY (300 ms) later.
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }


    override fun onDestroy() {
        super.onDestroy()
        println("destroying emergency activity")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        // Ending this screen by any route stops the PanicService started in onCreate.
        stopService(Intent(this, PanicService::class.java))
    }

    /**
     * Back presses are swallowed, so the screen closes only through the correct PIN or the
     * finish() calls in the receiver and onCreate.
     */
    override fun onBackPressed() {
    }

}
