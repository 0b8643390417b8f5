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
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.helpers.AppColors

/**
 * The overlay MainActivity shows for the "health" feature: a header with its close control and
 * the panic slider. MainActivity builds it without a label.
 */
class MentalHealthOverlayFragment : Fragment() {
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_mental_health_overlay, container, false)
        view.findViewById<ConstraintLayout>(R.id.headerMentalHealthOverlay).setBackgroundColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.closeMentalHealthOverlay).setTextColor(Color.parseColor(primaryColor))
        // MainActivity implements no listener for this overlay, so the close control asks it
        // directly, as the other overlays do through their listeners.
        view.findViewById<TextView>(R.id.closeMentalHealthOverlay).setOnClickListener {
            (activity as? MainActivity)?.closeOverlay()
        }
        val slider: FragmentTransaction = childFragmentManager.beginTransaction()
        slider.replace(R.id.emergencySlider, PanicSliderFragment.newInstance(false, emergencyColor, primaryColor))
        slider.commit()
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val colors = AppColors(context)
        primaryColor = colors.appColorPrimary
        emergencyColor = colors.appColorEmergency
    }
}
