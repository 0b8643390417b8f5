package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey

/**
 * A simple [Fragment] subclass.
 * Use the [MoreFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MoreFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Fallback colors, replaced in onAttach from AppColors before onCreate and onCreateView run,
     * so the view is colored with the attached values.
     */
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_more, container, false)
        // The background is an offset grey derived from the primary color. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        view.findViewById<ConstraintLayout>(R.id.moreBackground).setBackgroundColor(Color.parseColor(primaryColor).getOffsetGrey())
        view.findViewById<ConstraintLayout>(R.id.moreBackground).setOnClickListener {
            //Can send things between apps with an implicit intent using an action type and a MIME type (data type in text form)
            val sharingIntent = Intent(Intent.ACTION_SEND)
            // The wildcard MIME type lets any app that accepts ACTION_SEND match the intent, not
            // just text handlers.
            sharingIntent.type = "*/*"
            sharingIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "I think you might like this Safe Steps safety app!"
            )
            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                "I thought you might find the Safe Steps app to be useful. You can anonymously submit tips and stay updated with campus events, news and resources. And it’s free! Download it now for Android users at PlayStore :\n https://play.example/store/apps/details?id=com.example.safesteps and iPhone users at https://apps.example/us/app/safe-steps/id000000000?ls=1"
            )
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // intent.
            startActivity(sharingIntent)
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val localColor = context.let { AppColors(it) }
        primaryColor = localColor.appColorPrimary
        emergencyColor = localColor.appColorEmergency
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MoreFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MoreFragment().apply {
                // Arguments are kept across fragment recreation and read back in onCreate under
                // these same keys.
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
