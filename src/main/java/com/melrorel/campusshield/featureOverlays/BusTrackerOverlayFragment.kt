package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.AppColors

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [BusTrackerOverlayFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class BusTrackerOverlayFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Fallback colours only. onAttach runs before onCreate and replaces both from AppColors.
     */
    private var primaryColor:String = APP_COLOR_PRIMARY
    private var emergencyColor:String = APP_COLOR_EMERGENCY

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment is built without newInstance, and then param1 and
        // param2 stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bus_tracker_overlay, container, false)
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val colors = AppColors(context)
        primaryColor = colors.appColorPrimary
        emergencyColor = colors.appColorEmergency
        // The host must implement OnFragmentInteractionListener. Any other context throws here at
        // attach time instead of failing later on a button press.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                context.toString() +
                        " must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference means onButtonPressed does nothing after detach.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment BusTrackerOverlayFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            BusTrackerOverlayFragment().apply {
                // The keys must match the ones read in onCreate. The framework keeps this Bundle
                // and restores it when it re-creates the fragment.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
