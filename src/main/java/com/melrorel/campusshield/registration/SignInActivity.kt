/*
 * Lets a user sign in with a phone number. The sign-in button starts a coroutine on the main
 * thread that cleans and checks the typed number, asks the API whether an account exists for it,
 * and on success opens VerificationActivity with the number. An intent extra switches the labels
 * between sign-in and account-verification wording. phoneNumber is written by requestSignIn and
 * read when the next screen's intent is built, and the scope is cancelled in onDestroy so a
 * pending request stops with the screen.
 */
package com.melrorel.campusshield.registration

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.validatePhone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SignInActivity : AppCompatActivity() {

    private val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * Taken from the "isAccountVerification" extra, and stays false when there are no extras or
     * the key is absent.
     */
    private var isAccountVerification = false

    /**
     * Holds the digits-only number from the last requestSignIn call, and is read only after that
     * call returns true.
     */
    private var phoneNumber : String = ""

    // The sign-in call ends with this screen.
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        // Bundled extras from calling the activity
        intent.extras?.let { extras ->
            isAccountVerification = extras.getBoolean("isAccountVerification", false)
        }

        // Verification mode changes three labels, while sign-in mode changes only one and keeps
        // the layout text for the rest.
        if(isAccountVerification){
            //Set Verify Account text on button
            findViewById<Button>(R.id.registerButton).text = "Verify Account"
            findViewById<TextView>(R.id.textNewToApp).text = "Updating Orange Shield?"
            findViewById<TextView>(R.id.textAlreadyRegistered).text = "Already Verified?"

        }else{
            findViewById<TextView>(R.id.textNewToApp).text = "New to Orange Shield?"
        }

        // Closes this screen with a fade, which returns to whatever screen is below it on the back
        // stack instead of opening a new one.
        findViewById<Button>(R.id.registerButton).setOnClickListener {
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        val txtOrange = Color.parseColor(APP_COLOR_PRIMARY)

        findViewById<Button>(R.id.registerButton).setTextColor(txtOrange)
        findViewById<EditText>(R.id.phone).setTextColor(txtOrange)

        //sign in button color
        findViewById<Button>(R.id.buttonSignIn).background.setColorFilter(Color.parseColor(APP_COLOR_PRIMARY), PorterDuff.Mode.MULTIPLY)
        findViewById<Button>(R.id.buttonSignIn).setTextColor(Color.WHITE)

        //sign in button
        findViewById<Button>(R.id.buttonSignIn).setOnClickListener { view ->
            scope.launch {
                // A known number goes on to verification by text message in sign-in mode.
                if (requestSignIn(view)) {
                    // The extras tell VerificationActivity to run a sign-in check by phone for
                    // this number.
                    startActivity(Intent(this@SignInActivity, VerificationActivity::class.java)
                        .putExtra("isSignIn", true).putExtra("verificationType", "phone").putExtra("phoneNumber", phoneNumber))
                }
            }
        }
    }

    /*
            Validate input and check user existence against remote database
     */
    suspend fun requestSignIn(view: View):Boolean {
        val phoneField = findViewById<EditText>(R.id.phone)
        // Keeps digits only, so " (555) 123-4567 " becomes "5551234567".
        phoneNumber = phoneField.text.toString().trim().replace("[^0-9]".toRegex(), "")

        //Validate phone number
        if (!validatePhone(phoneNumber) || phoneNumber.length < 10) {
            showSnackBar(view, "Please enter a valid phone number.")
            return false
        }

        val apiResultHandler : ApiResultHandler = ApiResultHandler()

        // The request is awaited inside safeApiCall, and the second argument is the error label
        // passed with it.
        val signInResponse = apiResultHandler.safeApiCall( {
            apiService.signInRequestAsync(phoneNumber).await()
        },"Error Checking Registration Details" )

//        if no user is found with this phone number
        if(signInResponse == null || !signInResponse.success){
            showSnackBar(view, "Unable to find an account for this number. Please check number and try again or register an account.")
        }

        // Returns true only when success is exactly true, and a null response gives false.
        return signInResponse?.success == true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any sign-in request still running, so it cannot start the next screen after this
        // one is destroyed.
        scope.cancel()
    }

    private fun showSnackBar(view: View, message: String){
        // Uses the emergency color so both error messages stand out, and the action has no click
        // listener.
        val snack = Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction("Action", null)
        snack.view.setBackgroundColor(Color.parseColor(APP_COLOR_EMERGENCY))
        snack.show()
    }
}
