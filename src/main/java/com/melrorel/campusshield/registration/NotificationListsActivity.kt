/*
 * Loads the institution's notification lists and the user's current picks, then builds one
 * checkbox per list. Each save posts the whole checked set, not a single change. The institution
 * id and email come from shared preferences, so they have to be stored before this screen opens.
 * checkedListIds is the shared state: it is filled from the server's answer, changed by the
 * checkboxes and read whole by each save. The panic slider appears only when the intent marks the
 * screen as coming from registration; otherwise its container is hidden.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.models.GetUserListIdsParams
import com.melrorel.campusshield.models.NotificationList
import com.melrorel.campusshield.models.SetUserListParams

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lets the user pick the institution's notification lists they get alerts from. Every change is
 * saved at once. Opened from the profile, and after registration, where the panic slider in
 * tutorial mode leads on to setting the secure PIN.
 */
class NotificationListsActivity : AppCompatActivity() {

    private val apiService = MelroRelApiService.getMelroRelApi()
    private var isFromRegistration = false
    private var institutionId = 0
    private var email = ""
    private var notificationLists = listOf<NotificationList>()
    /**
     * A set, so an id the server reports twice or a repeated check is stored once.
     */
    private val checkedListIds = mutableSetOf<Int>()
    // One save at a time, so quick taps reach the server in the order they were made.
    private val saving = Mutex()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_lists)

        intent.extras?.let {
            isFromRegistration = it.getBoolean("isFromRegistration", false)
        }

        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        institutionId = sharedPref.getInt(getString(R.string.institution_id), 0)
        email = sharedPref.getString(getString(R.string.email), "") ?: ""

        if (isFromRegistration) {
            val appColors = AppColors(this)
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.notificationListsSlider, PanicSliderFragment.newInstance(
                    true, appColors.appColorEmergency, appColors.appColorPrimary))
                commit()
            }
        } else {
            findViewById<FrameLayout>(R.id.notificationListsSlider).visibility = View.GONE
        }

        requestLists()
    }

    private fun requestLists() {
        GlobalScope.launch(Dispatchers.Main) {
            val lists = ApiResultHandler().safeApiCall(
                { apiService.getNotificationListsAsync(institutionId).await() },
                errorMessage = "Error requesting notification lists") ?: return@launch

            // A failure here is not fatal: every list is still shown, just unchecked.
            val userLists = ApiResultHandler().safeApiCall(
                { apiService.getUserListIdsAsync(GetUserListIdsParams(institutionId, email)).await() },
                errorMessage = "Error requesting the user's notification lists")

            notificationLists = lists
            checkedListIds.addAll(userLists?.listIds ?: listOf())
            showLists()
        }
    }

    private fun showLists() {
        val container = findViewById<LinearLayout>(R.id.notificationListsContainer)
        // Cleared first, so a second call does not duplicate the boxes.
        container.removeAllViews()
        for (list in notificationLists) {
            val checkBox = CheckBox(this)
            checkBox.text = list.listName
            checkBox.textSize = 18f
            // Checked before the listener is attached, so building the boxes does not trigger a
            // save.
            checkBox.isChecked = checkedListIds.contains(list.id)
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) checkedListIds.add(list.id) else checkedListIds.remove(list.id)
                // Each toggle saves the full current set; toggling two boxes quickly sends two
                // complete lists.
                saveLists()
            }
            container.addView(checkBox)
        }
    }

    private fun saveLists() {
        GlobalScope.launch(Dispatchers.Main) {
            // The lock is held across the request, so saves run one after another. toList runs
            // inside the lock, so a queued save sends the set as it stands when its turn comes.
            val response = saving.withLock { ApiResultHandler().safeApiCall(
                { apiService.setUserListsAsync(SetUserListParams(institutionId, email, checkedListIds.toList())).await() },
                errorMessage = "Error saving notification lists") }

            // A null response from a failed call is handled the same as success false.
            if (response?.success != true) {
                Snackbar.make(findViewById(R.id.notificationListsContainer),
                    "Your notification lists could not be saved. Please try again.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
            }
        }
    }
}
