/*
 * Binds each attachment to a thumbnail cell and shows the video label only when the type is
 * "video". Every bind reads straight from the list it was given.
 */
package com.melrorel.campusshield.features

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.Attachment

/**
 * SubmitTipActivity's row of attachment thumbnails. The list is the activity's own, so its
 * notifyDataSetChanged after an add shows the new thumbnail.
 */
class TipAttachmentAdapter(private val myDataset: List<Attachment>) : RecyclerView.Adapter<TipAttachmentAdapter.MyViewHolder>() {

    class MyViewHolder(val cell: FrameLayout) : RecyclerView.ViewHolder(cell)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val cell = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_tip_attachment, parent, false) as FrameLayout
        return MyViewHolder(cell)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val attachment = myDataset[position]
        // A null thumbnail clears the image, so a recycled cell does not keep another attachment's
        // picture.
        holder.cell.findViewById<ImageView>(R.id.attachmentThumbnail).setImageBitmap(attachment.thumbnail)
        // Set in both branches, since a recycled cell may still show the label from an earlier
        // video.
        holder.cell.findViewById<TextView>(R.id.attachmentVideoLabel).visibility =
                if (attachment.type == "video") View.VISIBLE else View.GONE
    }

    override fun getItemCount() = myDataset.size
}
