/*
 * Renders the messages of one chat as rounded bubbles. Messages whose user_type is "appuser", in
 * any letter case, use the right-side layout with plain text on white. All others use the
 * left-side layout with HTML-formatted, tappable-link text in white on the primary color.
 * getItemViewType classifies each position, and RecyclerView passes that code to
 * onCreateViewHolder to choose the layout. onBindViewHolder then styles the holder according to
 * its class.
 */
package com.melrorel.campusshield.dataAdapters

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.Chat

/**
 * primaryColor must be parseable by Color.parseColor, for example "#3366CC", or binding any
 * left-side message throws.
 */
class ChatRoomAdapter(private val myDataset: List<Chat>, private val primaryColor: String): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class RightViewHolder(val cell: ConstraintLayout): RecyclerView.ViewHolder(cell)
    class LeftViewHolder(val cell: ConstraintLayout): RecyclerView.ViewHolder(cell)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        /**
         * Only the two codes returned by getItemViewType arrive here, so the else branch is
         * reached only if those codes and this mapping drift apart.
         */
        return when (viewType) {
            TYPE_APPUSER -> {
                val rightChat = inflater.inflate(R.layout.cell_chat_right, parent, false) as ConstraintLayout
                RightViewHolder(rightChat)
            }
            TYPE_OTHER -> {
                val leftChat = inflater.inflate(R.layout.cell_chat_left, parent, false) as ConstraintLayout
                LeftViewHolder(leftChat)
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // user_type must be non-null. Lowercasing makes "AppUser" and "APPUSER" both map to
        // TYPE_APPUSER, while any other value, including an empty string, falls to TYPE_OTHER.
        return when(myDataset[position].user_type!!.toLowerCase()) {
            "appuser" -> TYPE_APPUSER
            else -> TYPE_OTHER
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A new drawable is built on each bind, so recycled bubbles never share a background
        // object whose color another position changed.
        val drawable = GradientDrawable()
        // The corner radius is in pixels, so bubbles look more or less rounded depending on screen
        // density.
        drawable.cornerRadius = 25f

        when (holder) {
            is RightViewHolder -> {
                holder.cell.findViewById<TextView>(R.id.chatText).text = myDataset[position].message
                drawable.setColor(Color.WHITE)
                holder.cell.findViewById<TextView>(R.id.chatText).background = drawable
            }
            is LeftViewHolder -> {
                drawable.setColor(Color.parseColor(primaryColor))

                // The two-argument Html.fromHtml exists only from API 24 (N); older devices fall
                // back to the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.cell.findViewById<TextView>(R.id.chatText).text = Html.fromHtml(myDataset[position].message, Html.FROM_HTML_MODE_LEGACY)
                }
                else {
                    holder.cell.findViewById<TextView>(R.id.chatText).text = Html.fromHtml(myDataset[position].message)
                }
                // Without LinkMovementMethod, links produced by the HTML parse would be displayed
                // but would not respond to taps.
                holder.cell.findViewById<TextView>(R.id.chatText).movementMethod = LinkMovementMethod.getInstance()
                holder.cell.findViewById<TextView>(R.id.chatText).setTextColor(Color.WHITE)
                holder.cell.findViewById<TextView>(R.id.chatText).background = drawable
            }
        }

    }

    override fun getItemCount() = myDataset.size

    companion object {
        private const val TYPE_APPUSER = 0
        private const val TYPE_OTHER = 1
    }
}
