/*
 * Runs a one-time-code verification screen: it reads flags and contact details from the launching
 * intent, shows a six-digit pin entry and asks the API to send a code for the current verification
 * type. Entered pins come back through submitPin. It sends each pin with device details and the
 * Firebase token, stores a fresh uuid in shared preferences, then moves from email to phone
 * verification, opens institution selection, or shows an error and clears the pin.
 * verificationType is the shared state that steers both the code request and the prompt text.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.VerificationParams
import com.melrorel.campusshield.models.RequestVerificationParams
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VerificationActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {



    /**
     * Kept so that clearPin can reach the fragment after onCreate has created it.
     */
    private lateinit var pinFragment : PinFragment

    private var newAccount = true
    private var isGuest = false
    private var updateEmail = false
    var isSignIn = false
    /**
     * These defaults hold only when the intent has no extras; when extras exist, onCreate
     * overwrites every flag, so verifyEmail then falls back to false.
     */
    private var verifyEmail = true
    /**
     * Stays null until the listener in getFirebaseToken succeeds, so a pin submitted before that
     * goes out with a null token.
     */
    var token : String? = null
    /**
     * Only "email" and "phone" are acted on; after a successful email check submitPin sets it to
     * "phone".
     */
    var verificationType : String = ""
    private var phoneNumber: String = ""
    private var email: String = ""
    private val TAG = "Verification"

    public val apiService = MelroRelApiService.getMelroRelApi()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        getFirebaseToken()


        findViewById<TextView>(R.id.keyImage).setTextColor(Color.parseColor(APP_COLOR_PRIMARY))

        intent?.extras?.let {
            verifyEmail = it.getBoolean("verifyEmail", false)
            newAccount = it.getBoolean("newAccount", true)
            isGuest = it.getBoolean("isGuest", false)
            updateEmail = it.getBoolean("updateEmail", false)
            verificationType = it.getString("verificationType") ?: ""
            isSignIn = it.getBoolean("isSignIn", false)
            phoneNumber = it.getString("phoneNumber") ?: ""
            email = it.getString("email") ?: ""
        }

        // Must run after the extras are read, because the text uses email or phoneNumber.
        setVerificationText(verificationType)



        findViewById<ConstraintLayout>(R.id.verifcationFrame).setBackgroundColor(Color.parseColor(APP_COLOR_PRIMARY).getOffsetGrey())

        // Asks for a pin of length 6, drawn in the primary colour with white as the second colour.
        pinFragment = PinFragment.newInstance(6, APP_COLOR_PRIMARY, "#ffffff")
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.pinView, pinFragment)
            commit()
        }

        // Runs after verificationType is set; with no extras the request carries an empty type.
        requestVerificationCode()
    }


    /**
     * Initializes FirebaseApp before getInstance. The token arrives later on the completion
     * listener; on failure it is logged and token stays null.
     */
    private fun getFirebaseToken() {
        FirebaseApp.initializeApp(this)
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        firebaseInstanceId.instanceId.addOnCompleteListener { task: Task<InstanceIdResult> ->
            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }
            // Get the InstanceID token.
            token = task.result?.token
            val msg = "Firebase token: $token"
            Log.d(TAG, msg)
        }
    }

    /**
     * Fire-and-forget: the response is only printed and nothing on screen changes.
     */
    fun requestVerificationCode() {
        GlobalScope.launch {
            val response = ApiResultHandler().safeApiCall(
                {
                    apiService.requestVerificationAsync(RequestVerificationParams(verificationType)).await()
                }, errorMessage = "Error requesting phone verification"
            )
            println(response)
        }
    }

    /**
     * Example: type "email" and success set the type to "phone", clear the pin, show the phone
     * prompt and request a new code. Type "phone" with success and a guid goes to signIn when
     * isSignIn is true, and otherwise goes straight to selectInstitution.
     */
    override fun submitPin(pin: String) {
        GlobalScope.launch(Dispatchers.Main) {
            // A new uuid is made for every submission and saved whatever the outcome, so
            // preferences keep the uuid of the last attempt.
            val uuid = UUID.randomUUID().toString()
            // For example, SDK_INT 30 with RELEASE "11" gives "30 (11)".
            val os = Build.VERSION.SDK_INT.toString() + " (${Build.VERSION.RELEASE})"
             // DEVICE_NAME is there from API 25 on; older devices give null, so the model is named instead.
             var deviceName = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME) ?: Build.MODEL
            val verificationParams = VerificationParams(
                verificationType, pin, false, "Orange Shield",
                null, "Android", os, deviceName, null, null, token, uuid
            )

            val verificationAttempt = ApiResultHandler().safeApiCall(
                {
                    apiService.verifyAsync(verificationParams).await()
                }, errorMessage = "Error attempting to verify token"
            )

            // Write the uuid to shared preferences
            val sharedPref = this@VerificationActivity.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(getString(R.string.uuid), uuid)
                apply()
            }

            println(verificationAttempt)

            // A null attempt counts as a failure.
            val success = verificationAttempt?.success ?: false
            val sessionGuid = verificationAttempt?.guid

            // A phone success without a guid falls through to the error branch; the email branch
            // does not check the guid.
            if (success && verificationType == "phone" && sessionGuid != null) {
                if (isSignIn) {
                    signIn(sessionGuid)
                } else {
                    selectInstitution()
                }
            } else if (success && verificationType == "email") {
                verificationType = "phone"
                clearPin()
                setVerificationText(verificationType)
                requestVerificationCode()

            } else {
                // Any exception from building or showing the snackbar is logged under "SnackBar"
                // and does not stop clearPin from running.
                try {
                    var snack = Snackbar.make(
                        findViewById(android.R.id.content),
                        "Could not verify token. Please check your token and try again.",
                        Snackbar.LENGTH_LONG
                    )
                        .setAction("Action", null)
                    snack.show()
                } catch (e: Exception) {
                    Log.e("SnackBar", e.message)
                }

                clearPin()
            }
        }

    }

    fun clearPin() {
        println("SHOULD CLEAR THE PIN")
        pinFragment.clearPin()
    }

    /**
     * From API 21 on, the country of the default locale is used to format the number; older
     * devices use the single-argument overload.
     */
    fun setVerificationText(type: String) {
        var verificationText = ""
        if (type == "email") {
            verificationText = "${getString(R.string.verification_text)} $email"
        } else if (type == "phone") {
            var formattedPhoneNumber = phoneNumber
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().country)
            } else {
                formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber)
            }
            verificationText = "${getString(R.string.verification_text)} $formattedPhoneNumber"
        }

        // An unknown type leaves the view blank.
        findViewById<TextView>(R.id.verificationText).text = verificationText

    }

    /**
     * Fetches the user for the current session and goes on to institution selection only when the
     * call yields a non-null result; otherwise the screen stays as it is.
     */
    suspend fun signIn(guid : String) {
        val user = ApiResultHandler().safeApiCall(
            {
                apiService.getUserBySessionAsync().await()
            }, errorMessage = "Error attempting to verify token"
        )

        user?.let {
            selectInstitution()
        }

    }

    /**
     * Passes four flags on to the next screen; verifyEmail, email and phoneNumber are not
     * forwarded.
     */
    fun selectInstitution() {
        val intent = Intent(this, InstitutionActivity::class.java)
        println("updateEmail ? $updateEmail")
        intent.putExtra("newAccount", newAccount)
        intent.putExtra("isGuest", isGuest)
        intent.putExtra("updateEmail", updateEmail)
        intent.putExtra("isSignIn", isSignIn)
        startActivity(intent)
    }



}
