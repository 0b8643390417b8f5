/*
 * Collects a full name, email and phone number, validates them, asks the registration API about
 * those details, and then sends the user to verification, shows a guest warning, or lets them edit
 * and retry. A register tap disables the button and runs register on the IO dispatcher. It then
 * stores the tapped view in homeView and passes the RegistrationCheck to handleRegistrationAttempt
 * on the main thread. register fills the email and phoneNumber fields and
 * handleRegistrationAttempt fills the verification flags; continueToVerification copies all of
 * them into intent extras, so it is only reached after both have run.
 */
package com.melrorel.campusshield.registration

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.validateEmail
import com.melrorel.campusshield.helpers.validatePhone
import com.melrorel.campusshield.models.RegistrationCheck
import com.melrorel.campusshield.models.User
import com.melrorel.campusshield.webviews.TermsActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegistrationActivity : AppCompatActivity() {
    private val apiService = MelroRelApiService.Factory.getMelroRelApi()
    private var isSignIn = false;
    private var newAccount = true
    /**
     * Internal so GuestOrVerificationClickListener can read it; set from matchingInstitutions in
     * handleRegistrationAttempt.
     */
    internal var isGuest = false
    private var verifyEmail = false
    private var verificationType = ""
    private var updateEmail = false;
    /**
     * Null until the first register tap; handleRegistrationAttempt uses it as the anchor for its
     * error snackbar and skips the message while it is null.
     */
    internal var homeView: View? = null
    private var phoneNumber = "";
    private var email = "";
    /**
     * Read from the launching intent; when true the form is prefilled from saved preferences and
     * relabelled for verifying an existing account.
     */
    private var isAccountVerification = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_register)
        val bundle = intent.extras
        bundle?.let {
            // Absent extras or an absent key leave the flag false.
            isAccountVerification = it.getBoolean("isAccountVerification", false)
        }

        if (isAccountVerification) {
            // Change the button text
            val regButton = findViewById<Button>(R.id.regButton)
            regButton.text = "Verify Account"

            // Get the user's account details from SharedPreferences
            val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            // Missing preference entries fall back to empty strings, so the fields are simply left
            // blank.
            val fullName = sharedPreferences.getString(getString(R.string.full_name), "")
            // These locals shadow the phoneNumber and email fields, so the fields stay empty until
            // register assigns them.
            val phoneNumber = sharedPreferences.getString(getString(R.string.phone), "")
            val email = sharedPreferences.getString(getString(R.string.email), "")

            // Set the user's account details in the corresponding fields
            val fullNameEditText = findViewById<EditText>(R.id.regFullName)
            val phoneEditText = findViewById<EditText>(R.id.regPhone)
            val emailEditText = findViewById<EditText>(R.id.regEmail)

            fullNameEditText.setText(fullName)
            phoneEditText.setText(phoneNumber)
            emailEditText.setText(email)

            // Change the text view text
            val alreadyHaveAccountTextView = findViewById<TextView>(R.id.textAlreadyHaveAccount)
            alreadyHaveAccountTextView.text = "Already verified account?"

        }
        val orangeColor = Color.parseColor(APP_COLOR_PRIMARY)

        findViewById<Button>(R.id.sign_in_button).setOnClickListener {
            val intent = Intent(this, SignInActivity::class.java)
            // Passes the mode on so the sign-in screen knows whether this is account verification.
            intent.putExtra("isAccountVerification", isAccountVerification)
            startActivity(intent)
            // Apply the fade in and fade out animations to the activity transition
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        findViewById<Button>(R.id.sign_in_button).setTextColor(orangeColor)
        findViewById<Button>(R.id.regButton).setOnClickListener { view ->
            findViewById<Button>(R.id.regButton).isEnabled = false // disable the button
            // Validation and the API call run on Dispatchers.IO, and the result is handled back on
            // Dispatchers.Main, where the button and dialogs are touched.
            GlobalScope.launch(Dispatchers.Main) {
                val registrationCheck = withContext(Dispatchers.IO) {
                    register(view)
                }
                // Set before handling so a failed attempt has a view to anchor its snackbar to.
                homeView = view
                handleRegistrationAttempt(registrationCheck)
            }
        }

        // MULTIPLY tints the existing button background with the primary colour instead of
        // replacing the drawable.
        findViewById<Button>(R.id.regButton).getBackground().setColorFilter(
            orangeColor,
            PorterDuff.Mode.MULTIPLY
        )
        findViewById<Button>(R.id.regButton).setTextColor(Color.WHITE)
        findViewById<EditText>(R.id.regFullName).setTextColor(orangeColor);
        findViewById<EditText>(R.id.regEmail).setTextColor(orangeColor);
        findViewById<EditText>(R.id.regPhone).setTextColor(orangeColor);
        val termsAndConditionsCheckbox = findViewById<CheckBox>(R.id.regCheckBox)
        createTermsAndConditionsSpan(termsAndConditionsCheckbox)



    }

    /**
     * Returns null after showing a snackbar when any field check fails, checking name, email,
     * phone and terms in that order. Otherwise it returns whatever safeApiCall yields for the
     * registration check, which may also be null.
     */
    internal suspend fun register(view: View): RegistrationCheck? {
        // Get the full name from the EditText and trim it
        val fullName = findViewById<EditText>(R.id.regFullName).text.toString().trim()

        // If the trimmed full name is empty or has less than two elements separated by a space, show a Snackbar message and return
        if (TextUtils.isEmpty(fullName) || fullName.split(" ").size < 2) {
            showSnackBar(view, "Please enter a valid name.")
            return null
        }

        // Split the full name into a list of elements, separated by a space
        val nameParts = fullName.split(" ").toMutableList()

        // Get the last name by removing the last element from the list of name parts
        val lastName = nameParts.removeAt(nameParts.size - 1)

        // Join the remaining elements of the name parts list to create the first name
        val firstName = nameParts.joinToString(" ")

        // Get the email address from the EditText and trim it
        email = findViewById<EditText>(R.id.regEmail).text.toString().trim()

        // If the trimmed email address is not valid, show a Snackbar message and return
        if (!validateEmail(email)) {
            showSnackBar(view, "Please enter a valid email account.")
            return null
        }

        // Get the phone number from the EditText and trim it
        val phoneNumber = findViewById<EditText>(R.id.regPhone).text.toString().trim()

        // Replace any non-digit characters in the phone number with an empty string
        this.phoneNumber = phoneNumber.replace("[^0-9]".toRegex(), "")

        // If the phone number is not valid or has less than 10 digits, show a Snackbar message and return
        if (!validatePhone(this.phoneNumber) || this.phoneNumber.length < 10) {
            showSnackBar(view, "Please enter a valid phone number.")
            return null;
        }
        val termsCheckbox = findViewById<CheckBox>(R.id.regCheckBox)

        // If the terms and conditions checkbox is not checked, show a Snackbar message and return
        if (!termsCheckbox.isChecked) {
            showSnackBar(
                view,
                "You must accept the terms and conditions in order to continue."
            )
            return null
        }
        // Check the user's registration details asynchronously
        val user = User(
            null,
            firstName,
            lastName,
            email,
            this.phoneNumber,
            null,
            null,
            null,
            null
        )
        val apiResultHandler = ApiResultHandler()
        // The awaited deferred call is wrapped by safeApiCall with this error message;
        // handleRegistrationAttempt treats a null result like a validation failure.
        val registrationCheck = apiResultHandler.safeApiCall(
            { apiService.checkRegistrationDetailsAsync(user).await() },
            errorMessage = "Error Checking Registration Details",
        )
        if (registrationCheck != null) {
            // The sign-in message is shown here, so handleRegistrationAttempt only re-enables the
            // button for this case.
            if(registrationCheck.shouldSignIn){
                showSnackBar(
                    view,
                    "This account already exists. Please sign in."
                )
            }
        }
        return registrationCheck
    }

    /**
     * Shows a long snackbar on the emergency colour, anchored to the given view; its "Action"
     * button has no listener.
     */
    private fun showSnackBar(view: View, message: String) {
        val snackbar = Snackbar.make(
            view,
            message,
            Snackbar.LENGTH_LONG
        ).setAction("Action", null)
        snackbar.view.setBackgroundColor(Color.parseColor(APP_COLOR_EMERGENCY))
        snackbar.show()
    }

    /**
     * Checks run in order: null, unsuccessful, should sign in, then the flags are stored. Each of
     * the first three stops after re-enabling the register button. Only a successful check that
     * does not require sign-in goes on to the email-update, guest or verification path.
     */
    internal fun handleRegistrationAttempt(attempt: RegistrationCheck?) {
        if(attempt == null){
            findViewById<Button>(R.id.regButton).isEnabled = true

            return
        }
        if(!attempt.success){
            findViewById<Button>(R.id.regButton).isEnabled = true

            // A failed check that arrives before homeView is set re-enables the button without any
            // message.
            if(homeView != null){
                showSnackBar(
                    homeView!!,
                    "An error was encounted during registration. Please check your details and try again."
                )
            }
            return
        }

        if(attempt.shouldSignIn){
            findViewById<Button>(R.id.regButton).isEnabled = true

            return
        }
        verifyEmail = attempt.verifyEmail
        // verifyEmail true gives "email", false gives "phone".
        verificationType = if(verifyEmail) "email" else "phone"
        newAccount = attempt.newAccount
        updateEmail = attempt.updateEmail
        // Zero matching institutions, or a negative count, marks the user as a guest; 1 or more
        // does not.
        isGuest = attempt.matchingInstitutions < 1
        // An email update takes precedence, so a guest who also needs an email update goes to
        // verification rather than the guest dialog.
        if(updateEmail){
            nonMatchingEmailAlert()
            return
        }
        if(isGuest){
            guestAlert();
            return
        }
        continueToVerification()
    }

    /**
     * Goes straight on to verification, with updateEmail passed as true in the extras.
     */
    private fun nonMatchingEmailAlert() {
        continueToVerification()
    }

    /**
     * The empty override keeps the back button from closing this screen.
     */
    override public fun onBackPressed() {
        // do nothing
    }

    private fun createTermsAndConditionsSpan(checkbox: CheckBox) {
        val text = getString(R.string.terms_and_conditions)
        val spannableString = SpannableString(text)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val intent = Intent(this@RegistrationActivity, TermsActivity::class.java)
                startActivity(intent)
            }
        }
        // Both indices must fall within the terms_and_conditions string, or setSpan throws
        // IndexOutOfBoundsException; changing that string means checking them again.
        val startIndex = 64
        val endIndex = 84
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        checkbox.setText(spannableString)
        // Without LinkMovementMethod the checkbox text would not route taps to the clickable span.
        checkbox.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Offers only a button to choose a different email, which re-enables the register button, so a
     * guest cannot reach verification from this dialog.
     */
    internal fun guestAlert() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Organization Not Found")
            .setMessage("Your email account did not match any organizations on record. If this is not the email provided to you by your organization, please return and enter the correct email.")
            .setNegativeButton("Choose a different email") { _, _ ->
                findViewById<Button>(R.id.regButton).isEnabled = true // enable the button
            }
            .create()
        dialog.show()
    }
    /**
     * Re-enables the register button before leaving so it works if the user comes back. The extras
     * are read from the fields set by register and handleRegistrationAttempt.
     */
    internal fun continueToVerification(){
        findViewById<Button>(R.id.regButton).isEnabled = true
        val verificationIntent = Intent(this, VerificationActivity::class.java)
        println("updateEmail ? " + updateEmail);
        verificationIntent.putExtra("verifyEmail", verifyEmail)
        verificationIntent.putExtra("newAccount", newAccount)
        verificationIntent.putExtra("isGuest", isGuest)
        verificationIntent.putExtra("updateEmail", updateEmail)
        verificationIntent.putExtra("verificationType", verificationType)
        verificationIntent.putExtra("isSignIn", isSignIn)
        verificationIntent.putExtra("phoneNumber", phoneNumber)
        verificationIntent.putExtra("email", email)
        startActivity(verificationIntent)
    }
}
