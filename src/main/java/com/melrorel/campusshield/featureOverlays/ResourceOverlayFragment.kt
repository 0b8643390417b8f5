/*
 * Shows a titled overlay that lists resources fetched from the API, grouped under category
 * headings in a RecyclerView. onAttach reads the theme colors and the host listener, onCreate
 * builds the adapter over the shared resourceModel list and starts the fetch, and onCreateView
 * binds that adapter to the view. The fetch runs on the main dispatcher and fills resourceModel in
 * place, so the adapter sees new rows only through its notify calls. The close label forwards to
 * the host through closeOverlay.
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
import com.melrorel.campusshield.dataAdapters.ResourceListAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.models.Resource
import com.melrorel.campusshield.models.ResourceModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass.
 * Use the [ResourceOverlayFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ResourceOverlayFragment : Fragment() {

    private var listener: OnFragmentInteractionListener? = null

    /**
     * Used whenever the arguments lack a "resourceTitle" string, including when the fragment was
     * built without newInstance.
     */
    private var resourceTitle:String = "Safety Resources"
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private val apiService: MelroRelApiService =
        MelroRelApiService.Factory.getMelroRelApi()
    private var primaryColor:String = APP_COLOR_PRIMARY
    private var emergencyColor:String = APP_COLOR_EMERGENCY
    private var recyclerView: RecyclerView? = null
    /**
     * One list shared by reference with ResourceListAdapter: the fetch coroutine appends to it and
     * the adapter renders it, so it must not be replaced by a new list.
     */
    private var resourceModel: MutableList<ResourceModel> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            resourceTitle = it.getString("resourceTitle") ?: resourceTitle
        }

        // onAttach runs before onCreate, so primaryColor already holds the AppColors value when it
        // is passed to the adapter here.
        viewManager = LinearLayoutManager(context)
        viewAdapter = ResourceListAdapter(resourceModel, primaryColor)
        // The fetch starts once per fragment instance, not once per view, so rebuilding the view
        // reuses the rows already loaded.
        getResourceLists()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_resource_overlay, container, false)
        val header: ConstraintLayout = view.findViewById(R.id.headerResourceOverlay)
        header.setBackgroundColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.closeResourceOverlay).setTextColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.resourceLabel).text = resourceTitle
        val slider: FragmentTransaction = childFragmentManager.beginTransaction()
        slider.replace(R.id.emergencySlider, PanicSliderFragment.newInstance(false, emergencyColor , primaryColor))
        slider.commit()

        view.findViewById<TextView>(R.id.closeResourceOverlay).setOnClickListener { listener?.closeOverlay() }

        // Reuses the manager and adapter made in onCreate, which must run first or the lateinit
        // fields throw.
        recyclerView = view.findViewById<RecyclerView>(R.id.resourceRecyclerView).apply {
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
        // Attaching to a host that does not implement the listener fails fast instead of leaving
        // the close label inert.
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
        // After detach the close click's safe call does nothing.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    private fun getResourceLists() {
        // Runs on the main thread so resourceModel and the adapter are changed on the UI thread,
        // with the network wait suspended inside safeApiCall.
        GlobalScope.launch(Dispatchers.Main) {
            val categoryList = mutableListOf<String>()
            val apiResultHandler = ApiResultHandler()
            val result = apiResultHandler.safeApiCall(
                { apiService.getResourceListAsync().await() },
                "Error getting institution lists"
            )
            // Resources sort by category, so each category's rows follow its one heading, then by
            // organizationName and main, with nulls first under compareBy.
            val sortedResults = result?.sortedWith(compareBy<Resource>({ it.categoryName }, { it.organizationName }, { it.main }))
            // A null or empty result leaves resourceModel empty and the adapter un-notified.
            if(sortedResults == null || sortedResults.isEmpty()){
                return@launch
            }

            // Each new category gets a heading row (view type 0) before its resource rows (view type 1)
            for (resource in sortedResults) {
                // A null category is grouped as "General", both for the heading and for the
                // duplicate check.
                val categoryHeader = ResourceModel(resource.categoryName ?: "General", null, 0)
                // Because the input is sorted by category, each heading is added once, just before
                // its first row. For categories A, A, B the list becomes heading A, A1, A2,
                // heading B, B1.
                if(!categoryList.contains(categoryHeader.categoryName)){
                    categoryList.add(resource.categoryName ?: "General")
                    resourceModel.add(categoryHeader)
                    viewAdapter.notifyItemInserted(0)
                }
                val rowResource = ResourceModel(resource.categoryName ?: "General", resource, 1)
                resourceModel.add(rowResource)
            }
            // A full refresh covers the rows added without their own insert notice.
            viewAdapter.notifyDataSetChanged()
            println(resourceModel)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        @JvmStatic
        fun newInstance(resourceTitle: String) =
            ResourceOverlayFragment().apply {
                // The key must match the one read in onCreate, or the default title is shown.
                arguments = Bundle().apply {
                    putString("resourceTitle", resourceTitle)
                }
            }
    }
}
