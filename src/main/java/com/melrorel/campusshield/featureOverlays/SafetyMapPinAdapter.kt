package com.melrorel.campusshield.featureOverlays

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.SafetyMapPin

/**
 * The safety map overlay's rows, one a pin. A tap opens the pin's place in the device's map app
 * with a geo: intent.
 */
class SafetyMapPinAdapter(private val myDataset: List<SafetyMapPin>,
                          private val primaryColor: String)
    : RecyclerView.Adapter<SafetyMapPinAdapter.MyViewHolder>() {

    class MyViewHolder(val constraintLayout: ConstraintLayout) : RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val constraintLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout
        return MyViewHolder(constraintLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val pin = myDataset[position]
        holder.constraintLayout.findViewById<TextView>(R.id.cellLabel).text = pin.title
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).setTextColor(Color.parseColor(primaryColor))
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).text = holder.constraintLayout.context.getString(R.string.fa_map)
        holder.constraintLayout.setOnClickListener {
            // For example, a pin "Library" at 44.5, -123.2 becomes
            // geo:44.5,-123.2?q=44.5,-123.2(Library), which map apps show as a labelled marker.
            val place = "${pin.latitude},${pin.longitude}"
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:$place?q=$place(${Uri.encode(pin.title ?: "")})"))
            it.context.startActivity(intent)
        }
    }

    override fun getItemCount() = myDataset.size
}
