package com.melrorel.campusshield.features

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.services.SafetyTimerService

/**
 * Safety timer screen. It starts SafetyTimerService with the duration, description and contact
 * ids, shows the countdown the service broadcasts, and stops the service once the correct PIN ends
 * the activity.
 */
class SafetyTimerActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {
    private var mVisible: Boolean = false
    private lateinit var pinFragment: PinFragment
    /**
     * Defaults used only when the launching intent carries no extras at all.
     */
    var duration: Int = 20
    var description = "Setting a Timer"
    var contactIds = ""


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
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI.
     */
    private val mDelayHideTouchListener = View.OnTouchListener { _, _ ->
        if (AUTO_HIDE) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS)
        }
        false
    }
    /**
     * Updates the on-screen countdown from "seconds-remaining" broadcasts; a missing extra shows
     * as 00:00:00.
     */
    private val mMessageReceiverSeconds: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val secondsRemaining = intent.getIntExtra("seconds",0)
            println("Seconds Remaining: $secondsRemaining")
            // Splits total seconds into hours, minutes and seconds. For example, 3725 gives 1, 2
            // and 5, shown as "01:02:05". padStart never truncates, so 100 hours or more shows
            // three digits.
            val hour = secondsRemaining / 3600
            val minute = (secondsRemaining % 3600) / 60
            val seconds = (secondsRemaining % 3600) % 60

            val timeString = listOf(hour, minute, seconds).map{ it.toString().padStart(2,'0') }.joinToString(":")
            val timer = findViewById<TextView>(R.id.time)
            timer.text = timeString

        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_timer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val appColors = AppColors(this)
        val emergencyColor = appColors.appColorEmergency
        val primaryColor = appColors.appColorPrimary
        val background = findViewById<FrameLayout>(R.id.timerBackground)
        background.setBackgroundColor(Color.parseColor(primaryColor))
        mVisible = true


        val bundle = intent.extras

        if(bundle != null){
            // If extras exist but lack "duration", getInt returns 0 rather than keeping the
            // default of 20.
            duration = bundle.getInt("duration")
            description = bundle.getString("description") ?: description
            contactIds = bundle.getString("contactIds") ?: contactIds
        }

        pinFragment = PinFragment.newInstance(4, primaryColor, "#ffffff")
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.safetyTimerPin, pinFragment)
        ft.replace(R.id.safetyTimerPanicSlider, PanicSliderFragment.newInstance(false, emergencyColor, primaryColor))
        ft.commit()

        // The same values are forwarded so the service runs the timer; this activity only displays
        // it. A screen recreated after a configuration change finds the timer already running.
        val intent = Intent(this, SafetyTimerService::class.java)
        intent.putExtra("duration", duration)
        intent.putExtra("description", description)
        intent.putExtra("contactIds", contactIds)
        if (savedInstanceState == null) {
            // On Android O and later, the service must call startForeground shortly after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }

        // Registered in onCreate rather than onResume, so countdown updates still reach the view
        // while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiverSeconds, IntentFilter("seconds-remaining")
        )
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100)
    }

    private fun toggle() {
        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    private fun hide() {
        // Hide UI first
        val actionBar = supportActionBar
        actionBar?.hide()
        mVisible = false

        // Schedule the second hide step after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun show() {
        mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in [delayMillis], canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    override fun onDestroy() {

        super.onDestroy()
        println("destroying emergency activity")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverSeconds)
        // Stopping the service ends the timer whenever this screen is destroyed, including after a
        // correct PIN, but not when it is only recreated for a configuration change.
        if (!isChangingConfigurations) stopService(Intent(this, SafetyTimerService::class.java))

    }

    /**
     * Back is swallowed so the timer screen can only be left by entering the PIN.
     */
    override fun onBackPressed() {
    }
    /**
     * A match finishes the activity, which stops SafetyTimerService in onDestroy. A mismatch
     * clears the entry and keeps the timer running.
     */
    override fun submitPin(pin: String) {
        val pinFromPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(getString(R.string.secure_pin),"")
        if(pinFromPref == pin){
            finish()
        }else{
            pinFragment.clearPin()
            showSnackBar("Pin does not match. Please enter the correct pin and try again.")
        }
    }

    private fun showSnackBar(message: String){
        val backgroundView: FrameLayout = findViewById(R.id.timerBackground)
        Snackbar.make(backgroundView, message, Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
    }


    companion object {
        /**
         * Whether or not the system UI should be auto-hidden after
         * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
         */
        private var AUTO_HIDE = true

        /**
         * If [AUTO_HIDE] is set, the number of milliseconds to wait after
         * user interaction before hiding the system UI.
         */
        private var AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Delay in milliseconds before the second hide or show step runs.
         */
        private var UI_ANIMATION_DELAY = 300
    }
}
