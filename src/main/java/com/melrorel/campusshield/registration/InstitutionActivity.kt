/*
 * Lets the user choose an institution, then either confirms a registration or signs in, stores the
 * returned user and institution data, and opens the next screen. onCreate reads mode flags from
 * the launching intent, starts the institution request and binds institutionList to a RecyclerView
 * adapter. If exactly one institution comes back, it is chosen automatically. If several come
 * back, they fill the list, and the button picks the item flagged as selected. Registration saves
 * preferences and opens NotificationListsActivity, while sign-in saves preferences, calls
 * updateDeviceUser and then opens MainActivity.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.INSTITUTION_IDS
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.ConfirmRegistrationParams
import com.melrorel.campusshield.models.InstitutionIdAsParam
import com.melrorel.campusshield.models.InstitutionSettings
import com.melrorel.campusshield.models.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InstitutionActivity : AppCompatActivity() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    /**
     * These defaults match the defaults read from the intent extras in onCreate, so a launch
     * without extras behaves as a new-account registration.
     */
    var newAccount: Boolean = true
    var isSignIn: Boolean = false
    var updateEmail = false
    private var isGuest = false
    val apiService = MelroRelApiService.getMelroRelApi()

    /**
     * Set either by the auto-pick in requestInstitutions or by the button handler. Every API call
     * and preference write reads it, falling back to institution id 0 when it is null.
     */
    var selectedInstitution: InstitutionSettings? = null
    /**
     * The adapter holds this same list, so items are added here in place and announced with notify
     * calls rather than by replacing the list.
     */
    var institutionList = mutableListOf<InstitutionSettings>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_institution)


        intent.extras?.let {
            newAccount = it.getBoolean("newAccount", true)
            isGuest = it.getBoolean("isGuest", false)
            updateEmail = it.getBoolean("updateEmail", false)
            isSignIn = it.getBoolean("isSignIn", false)
        }
        println("updateEmail ? $updateEmail")

        // The coroutine is posted to the main dispatcher, so its body runs only after onCreate
        // returns, by which time viewAdapter below has been assigned.
        requestInstitutions()

        viewManager = LinearLayoutManager(this)
        viewAdapter = InstitutionAdapter(institutionList)

        recyclerView = findViewById<RecyclerView>(R.id.institutionRecycler).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        findViewById<ConstraintLayout>(R.id.headerInstitution).setBackgroundColor(Color.parseColor(APP_COLOR_PRIMARY))
        findViewById<Button>(R.id.selectInstitution).background.setColorFilter(Color.parseColor(APP_COLOR_PRIMARY), PorterDuff.Mode.MULTIPLY)
        findViewById<Button>(R.id.selectInstitution).setTextColor(Color.WHITE)

        findViewById<Button>(R.id.selectInstitution).setOnClickListener {
            // Disabled at once so repeated taps cannot start a second request. It is re-enabled
            // only when nothing is selected.
            findViewById<Button>(R.id.selectInstitution).isEnabled = false
            // Takes the first institution whose flag is exactly true; a null flag counts as
            // unselected.
            val selectedItem = institutionList.find { it.isSelectedForRegistration == true }
            if (selectedItem != null) {
                println("found an institution ${selectedItem.institutionName.toString()}")
                //set selected
                selectedInstitution = selectedItem

                if (isSignIn) {
                    signIn()
                } else {
                    registerAccount()
                }
            } else {
                println("nothing selected yet")
                findViewById<Button>(R.id.selectInstitution).isEnabled = true
            }
        }

    }

    private fun requestInstitutions() {
        GlobalScope.launch(Dispatchers.Main) {
            val institutionIds = INSTITUTION_IDS
            val safeApiResultHandler = ApiResultHandler()
            val response = safeApiResultHandler.safeApiCall(
                { apiService.getInstitutionsAsync(institutionIds).await() },
                "Error requesting institution(s)")

            println(response)

            // On a null response the button is re-enabled and the list stays empty.
            if (response == null) {
                findViewById<Button>(R.id.selectInstitution).isEnabled = true
                return@launch
            }

            val responseSize = response.size

            // With one result no choice is shown, and the chosen flow starts straight away. An
            // empty response leaves the list empty and does nothing.
            if (responseSize == 1) {
                selectedInstitution = response[0]
                if (isSignIn) {
                    signIn()
                } else {
                    registerAccount()
                }
            } else if (responseSize > 1) {
                for (institution in response) {
                    println(institution.institutionName.toString())
                    // Each item is inserted at index 0, so the list shows the response in reverse
                    // order; for example, a response of A, B, C appears as C, B, A.
                    institutionList.add(0, institution)
                    viewAdapter.notifyItemInserted(0)
                }
            }

        }
    }

    fun updateDeviceUser() {
        // No dispatcher is given, so this runs on the GlobalScope default dispatcher, and goToHome
        // is called whatever the result.
        GlobalScope.launch {
            val safeApiResultHandler = ApiResultHandler()
            val response = safeApiResultHandler.safeApiCall(
                { apiService.updateDeviceUserAsync(InstitutionIdAsParam(selectedInstitution?.institutionId ?: 0)).await() },
                "Error updating deviceId")

            // A null response is logged as false; the value only feeds the log line.
            val success = response?.success ?: "false"
            println("Update user id result: success ? $success")
            goToHome()
        }
    }

    fun registerAccount() {
        // Runs off the main thread. On a null response nothing further happens, and a button
        // disabled by the click handler is not re-enabled.
        GlobalScope.launch {
            val safeApiResultHandler = ApiResultHandler()
            val response = safeApiResultHandler.safeApiCall(
                { apiService.confirmRegistrationAsync(ConfirmRegistrationParams(
                    selectedInstitution?.institutionId ?: 0,
                    newAccount,
                    "DEVICEID",
                    updateEmail
                )).await() },
                "Error confirming registration")

            println(response)

            if (response != null) {
                savePreferences(response)
                continueToLists()
            }
        }
    }

    fun signIn() {
        GlobalScope.launch {
            val safeApiResultHandler = ApiResultHandler()
            val response = safeApiResultHandler.safeApiCall(
                { apiService.getUserBySessionAsync().await() },
                "Error getting session")

            // Only a non-null user is saved. updateDeviceUser then reads selectedInstitution,
            // which must already be set.
            if (response != null) {
                savePreferences(response)

                // Call update device user api endpoint
                updateDeviceUser()
            }
        }
    }

    /**
     * Writes institution and user fields to the private preference file in one batch, then passes
     * the user's token to the API service for later requests.
     */
    fun savePreferences(user: User) {
        val store = Store()
        // A null selection is stored as a default InstitutionSettings.
        val serializedInstitution = store.serializeInstitutionSettings(selectedInstitution ?: InstitutionSettings())

        val sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )

        // Blank or missing file names produce empty strings instead of partial URLs.
        val logoUrl = if (!selectedInstitution?.headerLogo.isNullOrBlank()) {"https://assets.alertsvc.example/user_content/logos/" + selectedInstitution?.headerLogo} else ""
        val profileUrl = if (!user.userPhoto.isNullOrBlank()) {"https://assets.alertsvc.example/user_content/profiles/" + user.userPhoto} else ""

        with(sharedPref.edit()) {
            putString(getString(R.string.institution_settings), serializedInstitution)
            putInt(getString(R.string.institution_id), selectedInstitution?.institutionId ?: 0)
            putString(getString(R.string.institution_logo_url), logoUrl)

            putBoolean(getString(R.string.is_logged_in), true)
            putInt(getString(R.string.user_id), user.id ?: 0)
            putString(getString(R.string.mobile_auth_token), user.mobileAuthToken)

            // store email and phone
            putString(getString(R.string.email), user.email)
            putString(getString(R.string.phone), user.phone)
            putString(getString(R.string.secure_pin), user.securePin ?: "0000")

            // String templates render a null name part as the text null, so a missing last name
            // gives "Ann null".
            val fullName = "${user.firstName} ${user.lastName}"
            putString(getString(R.string.full_name), fullName)

            // profile picture url
            putString(getString(R.string.profile_pic_url), profileUrl)

            // apply makes the values visible to later reads at once and writes them to disk in the
            // background.
            apply()
        }

        // A missing token is passed on as an empty string.
        MelroRelApiService.configureMobileAuthToken(user.mobileAuthToken ?: "")
    }

    fun continueToLists() {
        // The extra tells the next screen that it was reached from registration.
        val intent = Intent(this, NotificationListsActivity::class.java).apply {
            putExtra("isFromRegistration", true)
        }
        startActivity(intent)
    }

    fun goToHome() {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("requestPermissions", true)
            // CLEAR_TOP closes any activities above an existing MainActivity in the task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
    }

    /**
     * Back presses are ignored, so this screen is left only by finishing the selection flow.
     */
    override fun onBackPressed() {
        // Do nothing
    }
}
