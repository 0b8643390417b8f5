/*
 * Shows the user's chat list and opens ChatRoomActivity to start a new non-emergency chat. Fetched
 * chats are appended to one mutable list that also backs the RecyclerView adapter. Order matters:
 * onAttach loads the stored primary colour before onCreate builds the adapter with it. onCreate
 * starts the request before onCreateView wires up the views, so the result may arrive before or
 * after the view exists. The host must implement OnFragmentInteractionListener.
 */
package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.ChatListAdapter
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.Chat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass.
 * Use the [ChatFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ChatFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    val apiService = MelroRelApiService.getMelroRelApi()
    private var listener: OnFragmentInteractionListener? = null
    /**
     * This default is overwritten in onAttach, which runs before onCreate and onCreateView use it.
     */
    private var primaryColor: String = APP_COLOR_PRIMARY

    /**
     * The adapter holds this same instance, so rows appear only by adding here and notifying;
     * replacing the reference would detach it from the adapter.
     */
    var chats = mutableListOf<Chat>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        viewAdapter = ChatListAdapter(chats,primaryColor)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // The request starts before any view exists; the list may fill before the RecyclerView is
        // attached.
        getChats()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_chat, container, false)
        // parseColor throws IllegalArgumentException if the stored hex string is malformed.
        view.findViewById<ConstraintLayout>(R.id.chatPreviewBackground).setBackgroundColor(
            Color.parseColor(primaryColor).getOffsetGrey())
        view.findViewById<Button>(R.id.buttonNewChat).setOnClickListener{
            val intent = Intent(it.context, ChatRoomActivity::class.java)
            // The extras mark the opened activity as a new chat of type "nonEmergency".
            intent.putExtra("isNewChat",true)
            intent.putExtra("chatType","nonEmergency")
            it.context.startActivity(intent)
        }
        view.findViewById<RecyclerView>(R.id.chatPreviewRecycler).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // use a linear layout manager
            layoutManager = viewManager
            // specify an viewAdapter
            adapter = viewAdapter
            recyclerView = this
        }
        return view
    }

    private fun getChats() {
        // GlobalScope is not tied to the fragment lifecycle, so this block can finish after the
        // view is destroyed; hence the null-safe view access below.
        GlobalScope.launch(Dispatchers.Main) {
            //TODO ADD ERROR CHECKING
            val chatResults = ApiResultHandler().safeApiCall(
                {apiService.getUniqueChatsAsync().await()}
                ,
                "Error getting institution lists"
            )
            // A null or empty result leaves the list, adapter and zero-chats label untouched.
            if (!chatResults.isNullOrEmpty()) {
                for(chat in chatResults) {
                    chats.add(chat)
                }
                // the view may already be gone when the request completes
                view?.findViewById<TextView>(R.id.textZeroChats)?.visibility = if (chats.size == 0) View.VISIBLE else View.GONE
                // A full refresh, since any number of items were appended at once.
                viewAdapter.notifyDataSetChanged()
            }
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reads shared preferences synchronously on attach.
        val appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Attaching to a host that lacks the interface fails at once.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so the detached activity is not held.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    interface OnFragmentInteractionListener
    companion object {
        const val ARG_PARAM1 = "param1"
        const val ARG_PARAM2 = "param2"
        /**
         * The values go into arguments so they survive re-creation; onCreate reads them back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ChatFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
