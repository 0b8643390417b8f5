package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.helpers.AppColors

private const val NOTIFICATION_MESSAGE = "message"
private const val NOTIFICATION_DATE = "date"


/**
 * A simple [Fragment] subclass.
 * Use the [NotificationOverlayFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NotificationOverlayFragment : Fragment() {
    private var message: String? = null
    private var date: String? = null
    /**
     * Fallback colours. onAttach replaces them before onCreateView passes them to
     * Color.parseColor, which throws on a string it cannot parse.
     */
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            message = it.getString(NOTIFICATION_MESSAGE)
            date = it.getString(NOTIFICATION_DATE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?  {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_notification_overlay, container, false)
        val header: ConstraintLayout = view.findViewById(R.id.headerNotificationOverlay)
        header.setBackgroundColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.closeNotificationOverlay).setTextColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.closeNotificationOverlay).setOnClickListener { listener?.closeOverlay() }
        view.findViewById<TextView>(R.id.notificationMessage).text = message;

        // The flag-taking Html.fromHtml overload exists only from API 24 (N). Older releases fall
        // back to the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.findViewById<TextView>(R.id.notificationMessage).text = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT);
        } else {
            @Suppress("DEPRECATION")
            view.findViewById<TextView>(R.id.notificationMessage).text = Html.fromHtml(message);
        }

        // Without LinkMovementMethod, links in the HTML message render but cannot be tapped.
        view.findViewById<TextView>(R.id.notificationMessage).movementMethod = LinkMovementMethod.getInstance();
        view.findViewById<TextView>(R.id.notificationDate).text = date;

        // The slider is a child fragment in emergencySlider. replace swaps out any fragment
        // already in that container, so re-creating the view leaves a single slider.
        val slider:FragmentTransaction = childFragmentManager.beginTransaction()
        slider.replace(R.id.emergencySlider, PanicSliderFragment.newInstance(false, emergencyColor , primaryColor))
        slider.commit()

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val colors = AppColors(context)
        primaryColor = colors.appColorPrimary
        emergencyColor = colors.appColorEmergency
        // The host must implement OnFragmentInteractionListener. Any other context throws at
        // attach time.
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
        // After detach, tapping close does nothing because listener is null.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param message message of the notification.
         * @param date date of the notification.
         * @return A new instance of fragment NotificationOverlayFragment.
         */
        @JvmStatic
        fun newInstance(message: String, date: String) =
            NotificationOverlayFragment().apply {
                // The keys must match NOTIFICATION_MESSAGE and NOTIFICATION_DATE as read in
                // onCreate.
                arguments = Bundle().apply {
                    putString(NOTIFICATION_MESSAGE, message)
                    putString(NOTIFICATION_DATE, date)
                }
            }
    }
}
