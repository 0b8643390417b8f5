package com.melrorel.campusshield.registration

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.InstitutionSettings

/**
 * Lists the institutions InstitutionActivity got back. Tapping a row marks that institution
 * isSelectedForRegistration and clears the mark on every other one, so the select button finds
 * only the one picked.
 */
class InstitutionAdapter(private val myDataset: MutableList<InstitutionSettings>) : RecyclerView.Adapter<InstitutionAdapter.MyViewHolder>() {

    class MyViewHolder(val radioButton: RadioButton) : RecyclerView.ViewHolder(radioButton)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val cell = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_institution, parent, false) as RadioButton
        return MyViewHolder(cell)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val institution = myDataset[position]
        holder.radioButton.text = institution.institutionName
        holder.radioButton.isChecked = institution.isSelectedForRegistration
        holder.radioButton.setOnClickListener {
            for (item in myDataset) {
                item.isSelectedForRegistration = item === institution
            }
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = myDataset.size
}
