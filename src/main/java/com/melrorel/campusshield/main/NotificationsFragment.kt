package com.melrorel.campusshield.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.dataAdapters.NotificationsAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.UserNotification
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.NotificationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * Bundle keys of the arguments newInstance sets.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [NotificationsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NotificationsFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    private var recyclerView: RecyclerView? = null
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    private var userNotifications: MutableList<UserNotification> = mutableListOf()

    private lateinit var repository: NotificationRepository
    private var hasUpdatedNotifications = false
    private var notificationsLoop: Job? = null

    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        // The adapter holds this exact list instance. onAttach fills it in place, so the field
        // must never be reassigned or the rows will not show. onAttach has already run here, so
        // primaryColor is the attached value.
        viewAdapter = NotificationsAdapter(userNotifications, primaryColor)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // Runs on the main thread. delay suspends rather than blocks, so the UI stays responsive
        // while the background load in onAttach finishes, checking every 500 ms.
        notificationsLoop = GlobalScope.launch(Dispatchers.Main) {
            // Poll until the notifications have been loaded in onAttach
            while (!hasUpdatedNotifications) {
                delay(500)
            }
            // The fragment may have no view by now, and then only the adapter is told.
            view?.findViewById<TextView>(R.id.textZeroNotifications)?.visibility =
                if (userNotifications.size == 0)
                    View.VISIBLE
                else
                    View.GONE
            //Make sure view adapter actually changes to show populated notification
            viewAdapter.notifyDataSetChanged()
            hasUpdatedNotifications = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_notifications, container, false)
        view.findViewById<ConstraintLayout>(R.id.notificationsBackground).setBackgroundColor(
            Color.parseColor(primaryColor).getOffsetGrey()
        )

        // Fixed size tells RecyclerView that its own dimensions do not depend on the adapter's
        // contents.
        recyclerView = view.findViewById<RecyclerView>(R.id.notificationsRecycler).apply {
            //Set it to have a fixed size (does not change)
            setHasFixedSize(true)

            layoutManager = viewManager

            adapter = viewAdapter

        }
        return view;
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val localColor = context.let { AppColors(it) }
        primaryColor = localColor.appColorPrimary
        emergencyColor = localColor.appColorEmergency
        //Get a database instance and inject it into NotificationRepository, then load all of the notifications
        GlobalScope.launch() {
            val db = AppRoomDatabase.getDatabase(context, this)
            repository = NotificationRepository(db.notificationDao())
            // Rows are built here and handed to the adapter's list on the main thread, which the
            // adapter reads from.
            val loaded = mutableListOf<UserNotification>()
            repository.allNotifications.forEach {
                // Epoch milliseconds are shown in the device's local zone. hh is a zero-padded
                // 12-hour clock with an AM/PM marker, so 14:05 formats as "02:05 PM".
                val dateString = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(it.date),
                    ZoneId.systemDefault()
                )
                    .format(DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a"))
                // One UserNotification per stored row, in the order the repository returns them.
                loaded.add(
                    UserNotification(
                        it.message,
                        it.communicationType,
                        it.title,
                        it.id,
                        it.icon,
                        dateString
                    )
                )
            }
            // Set only after every row has been added, so the polling loop never shows a partial
            // list.
            withContext(Dispatchers.Main) {
                userNotifications.addAll(loaded)
                hasUpdatedNotifications = true
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        notificationsLoop?.cancel()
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
         * @return A new instance of fragment NotificationsFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NotificationsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
