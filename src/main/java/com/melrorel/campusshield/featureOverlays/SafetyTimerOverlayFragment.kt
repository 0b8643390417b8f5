/*
 * Shows an overlay where the user picks safety contacts and then starts setting up a safety timer
 * with them. Android calls onAttach first, which loads the app colors and requires the host to
 * implement the close listener. Then onCreate reads the title, builds the contact adapter and
 * starts the first contact fetch. onCreateView colors the views, adds the panic slider and wires
 * the buttons. The safetyContacts list is filled by getSafetyContacts and read by the timer
 * button. Each resume after the first fetch has finished fetches the contacts again.
 */
package com.melrorel.campusshield.featureOverlays

import android.Manifest.permission
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.features.TimerSetupActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.lightenColorBy
import com.melrorel.campusshield.models.SafetyContact
import com.melrorel.campusshield.registration.SafetyContactsActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass.
 * Use the [SafetyTimerOverlayFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SafetyTimerOverlayFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so a close tap after detaching does nothing.
     */
    private var listener: OnFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * getSafetyContacts changes safetyContacts and then calls notifyDataSetChanged on this adapter
     * to redraw the rows.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var timerTitle: String = "Safety Timer"
    val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * These defaults are replaced in onAttach, which Android runs before onCreate and
     * onCreateView, so the adapter and views get the AppColors values.
     */
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String= APP_COLOR_EMERGENCY
    /**
     * The timer button reads hasBeenChecked on each entry to decide which contacts go to timer
     * setup.
     */
    var safetyContacts: MutableList<SafetyContact> = mutableListOf()
    var hasFetchedContacts = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key or a null value keeps the default title.
            timerTitle = it.getString("timerTitle") ?: timerTitle
        }
        viewManager = LinearLayoutManager(context)
        viewAdapter = SafetyTimerOverlayAdapter(safetyContacts, primaryColor)
        // The first fetch starts here, and onResume skips fetching until this one finishes.
        getSafetyContacts()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_safety_timer_overlay, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.safetyTimerOverlayRecycler).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }
        view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).setBackgroundColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.closeSafetyTimerOverlay).setTextColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.timerLabel).text = timerTitle
        view.findViewById<TextView>(R.id.safetyTimerDescription).setTextColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.safetyTimerDescription).text = getString(R.string.feature_description_safety_timer)
        val panicSlider = PanicSliderFragment.newInstance(false, emergencyColor, primaryColor)
        childFragmentManager.beginTransaction().apply {
            // replace swaps out any fragment already in the slider container, so building the view
            // again does not stack a second slider.
            replace(R.id.emergencySlider, panicSlider)
            commit()
        }

        val timerButtonDrawable = view.findViewById<Button>(R.id.buttonToSafetyTimer).background
        // MULTIPLY tints the button's existing background drawable with the primary color instead
        // of replacing the drawable.
        timerButtonDrawable.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.MULTIPLY)
        view.findViewById<Button>(R.id.buttonToSafetyTimer).setTextColor(Color.WHITE)
        view.findViewById<Button>(R.id.addContacts).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View) {
                val intent = Intent(context, SafetyContactsActivity::class.java)
                startActivity(intent)
            }
        })
        view.findViewById<Button>(R.id.buttonToSafetyTimer).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View) {
                // Only checked contacts with a non-null id are collected. For example, A checked
                // with id "1", B unchecked and C checked with id "3" give the extra "1,3".
                val contactIds: MutableList<String> = mutableListOf()
                safetyContacts.forEach {
                    val contactId = it.id
                    if (it.hasBeenChecked && contactId != null) {
                        contactIds.add(contactId)
                    }
                }
                // If no contact is checked, the tap does nothing and no screen opens.
                if (contactIds.size == 0) {
                    return
                }
                else {
                    val contactIdString: String = contactIds.joinToString(",")
                    val intent = Intent(context, TimerSetupActivity::class.java)
                    // TimerSetupActivity receives the ids as one comma-joined string, together
                    // with this overlay's title.
                    intent.putExtra("contactIds", contactIdString)
                    intent.putExtra("timerTitle", timerTitle)
                    startActivity(intent)
                }
            }
        })
        view.findViewById<TextView>(R.id.closeSafetyTimerOverlay).setOnClickListener {
            listener?.closeOverlay()
        }
        // The warning band uses a lightened shade of the primary color behind an icon in the
        // emergency color.
        view.findViewById<ConstraintLayout>(R.id.locationWarning).setBackgroundColor(
            Color.parseColor(primaryColor).lightenColorBy(85.0f)
        )
        view.findViewById<TextView>(R.id.locationWarningIcon).setTextColor(Color.parseColor(emergencyColor))
        // The permission is checked only when the view is built, so a permission granted later
        // takes effect only when this view is built again.
        if (!isPermissionGranted(view.context, permission.ACCESS_FINE_LOCATION)) {
            view.findViewById<Button>(R.id.buttonToSafetyTimer).isEnabled = false
            view.findViewById<ConstraintLayout>(R.id.locationWarning).visibility = View.VISIBLE
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // hasFetchedContacts becomes true only after the first fetch finishes. This keeps the
        // resume that follows creation from starting a second fetch.
        if (!hasFetchedContacts) {
            return
        }
        println("resuming the fragment")
        getSafetyContacts()
    }

    private fun getSafetyContacts() {
        // The list is cleared and the adapter notified before the request, so the rows show empty
        // until new data arrives.
        safetyContacts.clear()
        // The list shows empty until the fetch refills it, rather than binding rows that are gone.
        viewAdapter.notifyDataSetChanged()
        // The coroutine runs on the main dispatcher, so the list changes and adapter notifications
        // happen on the UI thread, and await suspends the coroutine without blocking that thread.
        GlobalScope.launch(Dispatchers.Main) {
            val apiResultHandler = ApiResultHandler()
            val safetyContactsResponse = apiResultHandler.safeApiCall(
                { apiService.getContactListAsync().await() },
                "Error getting institution lists"
            )
            // A null or empty response leaves the list empty and skips the refresh, because the
            // list was already cleared and notified above.
            if (safetyContactsResponse == null ||
                safetyContactsResponse.count() == 0) {
            }
            else {
                safetyContactsResponse.forEach {
                    val contactFullName = it.contactFullName
                    println(contactFullName)
                    safetyContacts.add(it)
                }

                viewAdapter.notifyDataSetChanged()
            }
            // This flag is set whether or not any contacts came back, so every later onResume
            // fetches again.
            hasFetchedContacts = true
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        val appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency

        // A host that does not implement the listener fails here at attach time, before any close
        // tap could reach it.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    companion object {
        /**
         * JvmStatic lets Java callers use newInstance as a static method.
         */
        @JvmStatic
        fun newInstance(timerTitle: String) =
            SafetyTimerOverlayFragment().apply {
                // The title travels in the arguments bundle, which onCreate reads back, and
                // arguments are restored when the fragment is recreated.
                arguments = Bundle().apply {
                    putString("timerTitle", timerTitle)
                }
            }
    }
}
