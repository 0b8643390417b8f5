package com.melrorel.campusshield.featureOverlays

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.SafetyContact

/**
 * The safety timer overlay's contact rows. Checking a row sets the contact's hasBeenChecked,
 * which the overlay reads when the timer is set up.
 */
class SafetyTimerOverlayAdapter(private val myDataset: List<SafetyContact>,
                                private val primaryColor: String)
    : RecyclerView.Adapter<SafetyTimerOverlayAdapter.MyViewHolder>() {

    class MyViewHolder(val constraintLayout: ConstraintLayout) : RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val constraintLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_contact_check, parent, false) as ConstraintLayout
        return MyViewHolder(constraintLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val safetyContact = myDataset[position]
        val checkBox = holder.constraintLayout.findViewById<CheckBox>(R.id.contactCheckBox)
        // The old listener goes first, so setting the recycled box's state does not change the
        // contact it showed before.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.text = "${safetyContact.contactFullName} - ${safetyContact.contactPhone}"
        checkBox.isChecked = safetyContact.hasBeenChecked
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(Color.parseColor(primaryColor)))
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            safetyContact.hasBeenChecked = isChecked
        }
    }

    override fun getItemCount() = myDataset.size
}
