/*
 * Keeps one contact list that the activity and its adapter share. Every server reply is written
 * into that same list and then announced to the adapter with a matching notify call. onCreate
 * wires the adapter, the swipe handler and the add button before it starts the first fetch. Each
 * server call runs as a coroutine on the main dispatcher, so its result can touch views directly.
 * A null result from safeApiCall counts as failure and leaves both the list and the form as they
 * were.
 */
package com.melrorel.campusshield.registration

import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.SafetyContactAdapter
import com.melrorel.campusshield.models.SafetyContact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Lists the user's safety contacts (Mobile/GetContactList), adds one from the name and phone
 * fields (Mobile/AddEmergencyContact) and removes a row swiped away through the adapter's
 * deleteItem.
 */
class SafetyContactsActivity : AppCompatActivity() {
    val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * Handed to SafetyContactAdapter when it is created; getContacts and addContact change this
     * same object and never assign a new list.
     */
    var safetyContacts: MutableList<SafetyContact> = mutableListOf()
    /**
     * Set at the start of onCreate; the swipe callback and both coroutines read it only after that
     * point.
     */
    lateinit var viewAdapter: SafetyContactAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_contacts)

        viewAdapter = SafetyContactAdapter(safetyContacts, apiService)
        val recyclerView = findViewById<RecyclerView>(R.id.safetyContactsRecycler).apply {
            layoutManager = LinearLayoutManager(this@SafetyContactsActivity)
            adapter = viewAdapter
        }
        // Accepts swipes left or right and no drag directions; onMove returns false, so rows can't
        // be reordered.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The row stays until the backend has removed the contact; until then it is
                // drawn back in place.
                viewAdapter.notifyItemChanged(viewHolder.adapterPosition)
                viewAdapter.deleteItem(viewHolder.adapterPosition)
            }
        }).attachToRecyclerView(recyclerView)

        findViewById<Button>(R.id.buttonAddContact).setOnClickListener {
            val name = findViewById<EditText>(R.id.fieldContactName).text.toString()
            val phone = findViewById<EditText>(R.id.fieldContactPhone).text.toString()
            // A blank name or phone adds nothing.
            if (name.isNotBlank() && phone.isNotBlank()) {
                addContact(SafetyContact(contactFullName = name, contactPhone = phone))
            }
        }

        // Runs last, after viewAdapter exists, because the fetch hands its result to the adapter.
        getContacts()
    }

    private fun getContacts() {
        GlobalScope.launch(Dispatchers.Main) {
            val response = ApiResultHandler().safeApiCall(
                { apiService.getContactListAsync().await() },
                "Error getting safety contacts"
            )
            if (response != null) {
                // Clearing before addAll means a repeated fetch replaces the rows instead of
                // duplicating them.
                safetyContacts.clear()
                safetyContacts.addAll(response)
                viewAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun addContact(safetyContact: SafetyContact) {
        GlobalScope.launch(Dispatchers.Main) {
            val response = ApiResultHandler().safeApiCall(
                { apiService.addEmergencyContactAsync(safetyContact).await() },
                "Error adding safety contact"
            )
            if (response != null) {
                safetyContacts.add(response)
                // The new contact is appended, so its position is the last index: with 2 rows
                // already, size becomes 3 and position 2 is announced.
                viewAdapter.notifyItemInserted(safetyContacts.size - 1)
                // The fields are cleared only on success, so a failed add keeps the typed name and
                // phone for another try.
                findViewById<EditText>(R.id.fieldContactName).text.clear()
                findViewById<EditText>(R.id.fieldContactPhone).text.clear()
            }
        }
    }
}
