/*
 * Lists user notifications in two row styles. Mass notifications, whose notificationType is
 * "massnote" in any letter case, get a title-and-preview row with an envelope icon. Every other
 * type uses an icon-cell layout. As usual for RecyclerView, getItemViewType picks a code for each
 * position, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it by
 * holder class. Tapping a mass-notification row does not navigate directly; instead it sends an
 * in-app "feature-click" broadcast carrying the notification's message and date, so whichever
 * component registered for that action decides what to show.
 */
package com.melrorel.campusshield.dataAdapters

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.UserNotification

/**
 * primaryColor must be a string that Color.parseColor accepts, such as "#3366CC", or binding a
 * mass notification throws.
 */
class NotificationsAdapter(private val myDataset: List<UserNotification>, private val primaryColor: String): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class MassNotificationViewHolder(val cell: ConstraintLayout): RecyclerView.ViewHolder(cell)
    class OtherViewHolder(val cell: ConstraintLayout): RecyclerView.ViewHolder(cell)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when(viewType) {
            TYPE_MASS_NOTIFICATION -> {
                val notificationCell = inflater.inflate(R.layout.cell_title_message_preview, parent, false) as ConstraintLayout
                MassNotificationViewHolder(notificationCell)
            }
            TYPE_OTHER -> {
                val notificationCell = inflater.inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout
                OtherViewHolder(notificationCell)
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // notificationType must be non-null. Comparison is case-insensitive, so "MassNote" and
        // "MASSNOTE" both become TYPE_MASS_NOTIFICATION, and anything else becomes TYPE_OTHER.
        return when(myDataset[position].notificationType!!.toLowerCase()) {
            "massnote" -> TYPE_MASS_NOTIFICATION
            else -> TYPE_OTHER
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val drawable = GradientDrawable()
        drawable.cornerRadius = 25f

        when(holder) {
            is MassNotificationViewHolder -> {
                drawable.setColor(Color.parseColor(primaryColor))
                // The flags overload of Html.fromHtml exists only from API 24 (N), so older
                // devices use the deprecated single-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.cell.findViewById<TextView>(R.id.labelMessage).text = Html.fromHtml(myDataset[position].message, Html.FROM_HTML_MODE_LEGACY)
                }
                else {
                    holder.cell.findViewById<TextView>(R.id.labelMessage).text = Html.fromHtml(myDataset[position].message)
                }
                holder.cell.findViewById<TextView>(R.id.labelTitle).text = myDataset[position].title
                // The icon is a string resource shown as TextView text, which is why its tint is
                // applied with setTextColor rather than as an image tint.
                holder.cell.findViewById<TextView>(R.id.previewIcon).text = holder.cell.context.getString(R.string.fa_envelope_square)
                holder.cell.findViewById<TextView>(R.id.previewIcon).setTextColor(Color.parseColor(primaryColor))
                // The background is reset to white on each bind so a recycled row never keeps
                // another color.
                holder.cell.findViewById<ConstraintLayout>(R.id.cellBackground).setBackgroundColor(Color.WHITE)

                holder.cell.setOnClickListener {
                    // The action name "feature-click" is shared with other features. The "feature"
                    // extra set to "notification" tells a receiver which kind of tap this is.
                    val intent = Intent("feature-click")
                    intent.putExtra("feature", "notification")
                    intent.putExtra("message", myDataset[position].message)
                    intent.putExtra("date", myDataset[position].date)
                    // LocalBroadcastManager delivers only to receivers registered inside this
                    // app's process, and sendBroadcast returns before they run.
                    LocalBroadcastManager.getInstance(holder.cell.context).sendBroadcast(intent)
                }

            }
            is OtherViewHolder -> {
            }
        }
    }

    override fun getItemCount() = myDataset.size

    companion object {
        private const val TYPE_MASS_NOTIFICATION = 0
        private const val TYPE_OTHER = 1
    }
}
