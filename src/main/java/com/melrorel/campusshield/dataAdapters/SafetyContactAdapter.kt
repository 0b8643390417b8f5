package com.melrorel.campusshield.dataAdapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.RemoveEmergencyContactParams
import com.melrorel.campusshield.models.SafetyContact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is used to show the user's safety contacts.
 *
 * @property context Set during onCreateViewHolder. We use this to look up strings for the
 * cells showed by this view.
 * @property myDataset The safety contacts to be showed
 */
class SafetyContactAdapter(val myDataset: MutableList<SafetyContact>, val apiService: MelroRelApiService?) : RecyclerView.Adapter<SafetyContactAdapter.MyViewHolder>() {
    /**
     * Contains the emergency contact to be showed to the user along with a user icon.
     *
     * @property constraintLayout The cell to be manipulated to show the emergency contact of the
     * user, in this case the cell model itself has no values such as constraints, margin, etc. so
     * instead we'll be working with the the constraint layout to access elements set up on it.
     */
    class MyViewHolder(val constraintLayout: ConstraintLayout) :
        RecyclerView.ViewHolder(constraintLayout)

    /**
     * Set in onCreateViewHolder and read in onBindViewHolder. This is valid because a holder is
     * always created before it is bound.
     */
    lateinit var context: Context

    /**
     * Creates a new ViewHolder for a contact cell.
     *
     * @param parent - A ViewGroup with a context that can be used to inflate a layout
     * @param viewType - Not used, every cell has the same layout
     * @return A view holder for a contact cell
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder{
        this.context = parent.context

        // Retrieve layout inflater so that we can inflate the layout
        val inflater = LayoutInflater.from(parent.context)

        val cell = inflater.inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout
        return MyViewHolder(cell)
    }

    /**
     * Takes a view holder and modifies the view associated based on a position within the data
     * array.
     *
     * @param holder The previously created ViewHolder, used to fill in details.
     * @param position The position of the item within the data array.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val safetyContact = myDataset[position]

        // Get cell label that sits next to the icon. Here we set it to the emergency contact's name
        // along with their phone number
        val label = holder.constraintLayout.findViewById<TextView>(R.id.cellLabel)
        label.text = "${safetyContact.contactFullName} - ${safetyContact.contactPhone}"

        // Show a user icon next to the label
        val icon = holder.constraintLayout.findViewById<TextView>(R.id.cellIcon)
        // The icon is a TextView whose glyph comes from a string resource. setTextSize(float) is
        // in sp.
        icon.text = context.getString(R.string.fa_user)
        icon.textSize = 25f
    }


    /**
     * Deletes a safety contact.
     *
     * @param position The position of the SafetyContact to be deleted.
     */
    fun deleteItem(position: Int) {
        println("Delete item at $position")
        // The contact is read now, on the calling thread. An out-of-range position throws here,
        // before any background work starts.
        val safetyContact = myDataset[position]
        println(safetyContact)

        // Delete the contact in the background
        GlobalScope.launch {
            // GlobalScope with no dispatcher runs on Dispatchers.Default, not tied to this
            // adapter's lifetime. The position and contact are captured at call time, and
            // apiService is passed even when null.
            removeContactOnServer(apiService, safetyContact, position)
        }
    }

    /**
     * Asks the backend to remove the contact; only when it reports success does the row go, on
     * the main thread.
     */
    private suspend fun removeContactOnServer(apiService: MelroRelApiService?, safetyContact: SafetyContact, position: Int) {
        val response = ApiResultHandler().safeApiCall(
            { apiService!!.removeEmergencyContactAsync(RemoveEmergencyContactParams(safetyContact.id)).await() },
            "Error removing emergency contact"
        )
        if (response?.success == true) {
            withContext(Dispatchers.Main) {
                myDataset.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}
