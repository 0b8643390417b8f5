/*
 * Shows a list of chat summaries as tappable rows. Each row gets a title chosen from the chat's
 * type, the message text, and an icon tinted with the given primary color. Tapping a row opens
 * ChatRoomActivity for that chat. RecyclerView calls onCreateViewHolder to inflate a row,
 * onBindViewHolder to fill it for a position, and getItemCount to size the list from the fixed
 * dataset.
 */
package com.melrorel.campusshield.dataAdapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.campusshield.models.Chat

/**
 * primaryColor must be a string that Color.parseColor accepts, such as "#3366CC", or every bind
 * throws IllegalArgumentException.
 */
class ChatListAdapter(private val myDataset: List<Chat>, private val primaryColor: String) : RecyclerView.Adapter<ChatListAdapter.MyViewHolder>() {

    class MyViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val cellChat = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_title_message_preview, parent, false) as ConstraintLayout
        return MyViewHolder(cellChat)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Only the exact, case-sensitive type "nonEmergency" gets the tips title; any other value,
        // including "NonEmergency" or null, shows "Contact".
        holder.cell.findViewById<TextView>(R.id.labelTitle).text = when (myDataset[position].type) {
            "nonEmergency" -> "Non Emergency Tips"
            else -> "Contact"
        }
        holder.cell.findViewById<TextView>(R.id.labelMessage).text = myDataset[position].message
        holder.cell.findViewById<TextView>(R.id.previewIcon).setTextColor(Color.parseColor(primaryColor))
        holder.cell.findViewById<ConstraintLayout>(R.id.cellBackground).setBackgroundColor(Color.WHITE)
        holder.cell.setOnClickListener {
            val context = it.context
            val intent = Intent(context, ChatRoomActivity::class.java)
            // The tapped chat's sessionId travels under the "sessionId" extra key, so the key must
            // match what the receiving activity reads.
            intent.putExtra("sessionId", myDataset[position].sessionId)
            it.context.startActivity(intent)
        }
    }

    override fun getItemCount() = myDataset.size
}
