/*
 * Shows a four-digit PinFragment in the institution's primary colour and waits for the fragment to
 * call submitPin through its listener interface. submitPin sends the PIN to the server. A reply
 * with success saves the PIN locally and opens MainActivity. A null reply or success false clears
 * the pad and shows a Snackbar. Because the PIN is written to preferences only after the server
 * accepts it, the stored copy never holds a PIN the server refused.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sets the secure PIN, opened by the panic slider in tutorial mode. The PIN is the one the
 * emergency and safety timer screens ask for to end themselves, so it is stored under
 * R.string.secure_pin once the server has taken it.
 */
class SafetyPinActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {

    private lateinit var pinFragment: PinFragment
    private val apiService = MelroRelApiService.getMelroRelApi()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_pin)

        val primaryColor = AppColors(this).appColorPrimary
        // The background is not the primary colour itself but the grey that getOffsetGrey derives
        // from it.
        findViewById<ConstraintLayout>(R.id.safetyPinBackground).setBackgroundColor(Color.parseColor(primaryColor).getOffsetGrey())

        // Four digits, like the PIN pads of the emergency and safety timer screens.
        pinFragment = PinFragment.newInstance(4, primaryColor, "#ffffff")
        // replace swaps out whatever already sits in safetyPinView, so the pad appears there once.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.safetyPinView, pinFragment)
            commit()
        }
    }

    override fun submitPin(pin: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val response = ApiResultHandler().safeApiCall(
                { apiService.setSecurePinAsync(pin).await() },
                errorMessage = "Error setting secure pin")

            // Comparing with true sends both a null response (failed call) and success false down
            // the else branch.
            if (response?.success == true) {
                with(getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()) {
                    putString(getString(R.string.secure_pin), pin)
                    // apply writes to disk in the background, but the in-memory preferences
                    // already hold the PIN when goToHome runs.
                    apply()
                }
                goToHome()
            } else {
                pinFragment.clearPin()
                Snackbar.make(findViewById(R.id.safetyPinBackground),
                    "Could not set your secure PIN. Please try again.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
            }
        }
    }

    fun goToHome() {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("requestPermissions", true)
            // With CLEAR_TOP, if a MainActivity is already in the task, the activities above it
            // are finished instead of staying on the back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
    }
}
