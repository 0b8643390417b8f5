/*
 * Fetches the institution's safety map pins when created and lists them in an overlay with a
 * coloured header, a title, a close control and a panic slider. onAttach runs before onCreate, so
 * the app colours read there are the ones passed to the adapter and the slider. onCreate builds
 * the adapter around safetyMapPins and starts the fetch. The fetch later appends to that same list
 * and tells the adapter to redraw. The host activity must implement OnFragmentInteractionListener,
 * which the close control calls.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.models.SafetyMapPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Lists the institution's safety map pins; a tap on one opens its place in the device's map app
 * (SafetyMapPinAdapter). No map is drawn here.
 * Use the [SafetyMapOverlayFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SafetyMapOverlayFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so a close tap after detaching does nothing.
     */
    private var listener: OnFragmentInteractionListener? = null
    private var mapTitle: String = "Safety Map"
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private val apiService: MelroRelApiService = MelroRelApiService.getMelroRelApi()
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY
    /**
     * Handed to the adapter by reference, so the fetch must fill it in place rather than assign a
     * new list, or the rows would never appear.
     */
    private var safetyMapPins: MutableList<SafetyMapPin> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without a mapTitle argument the default label stays.
            mapTitle = it.getString("mapTitle") ?: mapTitle
        }
        viewManager = LinearLayoutManager(context)
        viewAdapter = SafetyMapPinAdapter(safetyMapPins, primaryColor)
        getSafetyMapPins()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_safety_map_overlay, container, false)
        view.findViewById<ConstraintLayout>(R.id.headerSafetyMapOverlay).setBackgroundColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.closeSafetyMapOverlay).setTextColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.closeSafetyMapOverlay).setOnClickListener { listener?.closeOverlay() }
        view.findViewById<TextView>(R.id.safetyMapLabel).text = mapTitle
        val slider: FragmentTransaction = childFragmentManager.beginTransaction()
        slider.replace(R.id.emergencySlider, PanicSliderFragment.newInstance(false, emergencyColor, primaryColor))
        slider.commit()

        view.findViewById<RecyclerView>(R.id.safetyMapRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val colors = AppColors(context)
        primaryColor = colors.appColorPrimary
        emergencyColor = colors.appColorEmergency
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Any host that cannot close the overlay is rejected as soon as the fragment attaches.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    private fun getSafetyMapPins() {
        // Runs on the main thread, where the list and adapter are used; await suspends the
        // coroutine instead of blocking that thread.
        GlobalScope.launch(Dispatchers.Main) {
            val result = ApiResultHandler().safeApiCall(
                { apiService.getSafetyMapPinsAsync().await() },
                "Error getting safety map pins"
            )
            // A failed call gives null and an empty answer gives an empty list; both leave the
            // rows as they were and skip the redraw.
            if (!result.isNullOrEmpty()) {
                safetyMapPins.addAll(result)
                // The adapter shares this list and has no other way to learn that it grew.
                viewAdapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(mapTitle: String) =
            SafetyMapOverlayFragment().apply {
                // The title travels in the arguments bundle under "mapTitle", the key onCreate
                // reads back.
                arguments = Bundle().apply {
                    putString("mapTitle", mapTitle)
                }
            }
    }
}
