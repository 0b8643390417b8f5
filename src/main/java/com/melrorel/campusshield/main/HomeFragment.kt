/*
 * HomeFragment shows either a two-column grid of institution feature tiles or, when no mobile auth
 * token is stored, a prompt to verify the account. onAttach reads the token and the primary color
 * before onCreate builds the grid manager and adapter, so the adapter captures the color that
 * onAttach set. With a token, onCreateView calls checkInstitutionFeatures. That method fetches the
 * app settings, stores the serialized features in shared preferences and then calls populateTiles.
 * populateTiles reloads features and settings from preferences, refills featureList in place and
 * refreshes the adapter.
 */
package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.InstitutionFeatures
import com.melrorel.campusshield.models.RequestAppParams
import com.melrorel.campusshield.registration.RegistrationActivity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onAttach, which rejects hosts lacking the interface, and cleared in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: GridLayoutManager
    /**
     * Read from preferences in onAttach, defaulting to an empty string, and used by onCreateView
     * to choose between the feature grid and the verification prompt.
     */
    private var mobileAuthToken : String? = null
    /**
     * Replaced in onAttach by the AppColors value and passed to Color.parseColor here and in the
     * adapter, so it must be a color string that parseColor accepts.
     */
    private var primaryColor: String = APP_COLOR_PRIMARY
    val apiService = MelroRelApiService.getMelroRelApi()

    /**
     * The adapter holds this same list instance, so populateTiles must mutate it in place rather
     * than reassign it, or the grid would keep showing the old list.
     */
    private val featureList = ArrayList<InstitutionFeatures>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        // With two columns, the adapter's inverted shading uses position / 2 so each row shares a
        // shade: positions 2 and 3 both give offset 1 and lighten by 3.0.
        viewManager = GridLayoutManager(context, 2)
        viewAdapter = InstitutionFeatureAdapter(featureList, primaryColor)


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        if (context != null) {
            view.findViewById<ConstraintLayout>(R.id.homeBackground).setBackgroundColor(Color.parseColor(primaryColor).getOffsetGrey())
        }


        view.findViewById<Button>(R.id.buttonVerifyAccount).setOnClickListener {
            val intent = Intent(context, RegistrationActivity::class.java )
            intent.putExtra("isAccountVerification", true)

            startActivity(intent)
        }


        view.findViewById<RecyclerView>(R.id.featureRecycler).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a grid layout manager
            layoutManager = viewManager

            adapter = viewAdapter
        }.also { recyclerView = it }

        // Both null and the empty default count as unverified, which shows the prompt instead of
        // fetching features.
        if (!mobileAuthToken.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.textVerifiyAccount).visibility = View.GONE
            view.findViewById<Button>(R.id.buttonVerifyAccount).visibility = View.GONE
            // The grid is only filled through this path, so an unverified account sees an empty
            // grid behind the prompt.
            checkInstitutionFeatures()
        } else {
            view.findViewById<TextView>(R.id.textVerifiyAccount).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.buttonVerifyAccount).visibility = View.VISIBLE
            // MULTIPLY tints the button's existing background drawable with the primary color
            // while keeping its shape.
            view.findViewById<Button>(R.id.buttonVerifyAccount).background.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.MULTIPLY)
            view.findViewById<Button>(R.id.buttonVerifyAccount).setTextColor(Color.WHITE)
        }





        return view
    }

    @Throws(IOException::class)
    internal fun populateTiles() {
        // Fragment.getString needs an attached context, so this runs only while the fragment is
        // still attached.
        val sharedPref = context?.getSharedPreferences(context?.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val serializedInstitutionFeatures = sharedPref?.getString(this.getString(R.string.institution_features), "")
        val institutionFeatures = Store().deserializeInstitutionFeatures(serializedInstitutionFeatures)
        val serializedInstitutionSettings = sharedPref?.getString(this.getString(R.string.institution_settings), "")
        val institutionSettings = Store().deserializeInstitutionSettings(serializedInstitutionSettings)
        println("From home Fragment")
        println(institutionFeatures)

        // Clearing first keeps repeated calls from duplicating tiles.
        featureList.clear()

        for (institutionFeature in institutionFeatures) {
            // Every tile gets the institution-wide inversion flag, which the adapter uses to
            // choose between white tiles and shaded primary-color tiles.
            institutionFeature.invertedTileColor = institutionSettings.colorStyleInverted

            // Features of type "health" are left out of the grid.
            if (institutionFeature.feature != "health") {
                featureList.add(institutionFeature)
            }

        }

        // A full refresh is used because the whole list was rebuilt.
        viewAdapter.notifyDataSetChanged()

    }

    private fun checkInstitutionFeatures() {
        val sharedPref = context?.getSharedPreferences(
            getString (R.string.preference_file_key), Context.MODE_PRIVATE)
        // Falls back to 0 when no id is stored or the context is null, and the request is then
        // sent with 0.
        val instId = sharedPref?.getInt(getString(R.string.institution_id), 0) ?: 0


        // The Main dispatcher lets await suspend without blocking, and it resumes on the UI thread
        // so populateTiles can update the adapter. GlobalScope does not cancel the coroutine when
        // the fragment goes away.
        GlobalScope.launch (Dispatchers.Main) {
            val handler = ApiResultHandler()
            val response = handler.safeApiCall(
                call = { apiService.requestAppSettingsAsync(RequestAppParams(instId)).await() },
                errorMessage = "Error Gathering Institution Features"
            )
            println("Result of Institution Feature Request " + response)
            // A null result stores nothing and leaves the current tiles as they are.
            if (response != null) {
                try {
                    // Only the features are written here, so populateTiles reads settings from
                    // whatever is already in preferences.
                    val institutionFeaturesStore = Store().serializeInstitutionFeatures(response)
                    println(institutionFeaturesStore)
                    if (sharedPref != null) {
                        with (sharedPref.edit()) {
                            putString(getString(R.string.institution_features), institutionFeaturesStore)
                            // apply updates the in-memory preferences at once, so populateTiles,
                            // which runs right after, reads the new features.
                            apply()
                        }
                    }
                    populateTiles()
                } catch (e: Exception) {
                    Log.e("Main", e.message ?: e.toString())
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        mobileAuthToken = sharedPref?.getString(getString(R.string.mobile_auth_token), "")

        val sharedColor = AppColors(context)
        primaryColor = sharedColor.appColorPrimary
        // The host activity must implement the interface, or attaching fails with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    interface OnFragmentInteractionListener

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment HomeFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                HomeFragment().apply {
                    // These arguments are read back in onCreate.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
