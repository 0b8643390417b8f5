package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.SubmitTipActivity
import com.melrorel.campusshield.models.TipCategory

/**
 * tipTitle is passed unchanged to every submit screen opened from this list. primaryColor must be
 * a string Color.parseColor accepts, or binding throws.
 */
class TipOverlayAdapter(private val myDataset: List<TipCategory>,
                        private val tipTitle: String,
                        private val primaryColor: String)
    : RecyclerView.Adapter<TipOverlayAdapter.MyViewHolder>() {
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    class MyViewHolder(val constraintLayout: ConstraintLayout, val context: Context) : RecyclerView.ViewHolder(constraintLayout)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): TipOverlayAdapter.MyViewHolder {
        // create a new view
        val constraintLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout
        /**
         * The parent's context is kept so that bind can look up the icon string.
         */
        return MyViewHolder(constraintLayout, parent.context)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val category = myDataset[position]
        holder.constraintLayout.findViewById<TextView>(R.id.cellLabel).text = category.name
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).setTextColor(Color.parseColor(primaryColor))
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).text = holder.context.getString(R.string.fa_eye)
        // The listener is reassigned on every bind. A recycled holder then opens the category at
        // its current position, not the one it showed before.
        holder.constraintLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                println("clicked on ${category.name}")
                // The category id and name are sent as separate extras alongside the title that
                // this adapter was created with.
                val intent = Intent(v.context, SubmitTipActivity::class.java).apply {
                    putExtra("categoryName", category.name)
                    putExtra("categoryId", category.id)
                    putExtra("tipTitle", tipTitle)
                }
                v.context.startActivity(intent)
            }
        })
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size
}
