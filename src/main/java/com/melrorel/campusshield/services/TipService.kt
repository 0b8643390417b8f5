/*
 * Builds a Tip from the start intent's extras plus the user's identity stored in preferences,
 * sends it off the main thread and reports the outcome to local listeners. Each start is handled
 * on its own and ends with its own startId. A start without extras sends nothing and broadcasts
 * nothing.
 */
package com.melrorel.campusshield.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.GetChatRoomParams
import com.melrorel.campusshield.models.Tip

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Submits one tip per start (Mobile/SubmitTip) and answers with a local "tip-response" broadcast
 * carrying the new chat session's sessionId, or no sessionId when the submission failed.
 */
class TipService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras ?: return START_NOT_STICKY

        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // Missing extras fall back to an empty message, category "Other", categoryId 0 and
        // anonymous false; missing preferences give 0 or empty strings.
        val tip = Tip(
            extras.getString("message") ?: "",
            extras.getBoolean("anonymous"),
            extras.getString("categoryName") ?: "Other",
            extras.getInt("categoryId"),
            extras.getString("attachmentIds") ?: "",
            sharedPref.getInt(getString(R.string.institution_id), 0),
            sharedPref.getInt(getString(R.string.user_id), 0),
            sharedPref.getString(getString(R.string.full_name), ""),
            sharedPref.getString(getString(R.string.email), ""),
            sharedPref.getString(getString(R.string.phone), "")
        )

        // No dispatcher is given, so the call runs on Dispatchers.Default, off the main thread.
        GlobalScope.launch {
            // SubmitTip answers with a plain body, so a failed call throws instead of giving null.
            val result: GetChatRoomParams? = try {
                MelroRelApiService.getMelroRelApi().submitTipAsync(tip).await()
            } catch (e: Exception) {
                println("Error Submitting Tip: ${e.message}")
                null
            }
            broadcastTipResponse(result?.sessionId)
            // stopSelf(startId) stops the service only when this is the latest start, so a tip
            // started later keeps running.
            stopSelf(startId)
        }
        // NOT_STICKY: if the process is killed, the system does not restart the service to resend
        // the tip.
        return START_NOT_STICKY
    }

    private fun broadcastTipResponse(sessionId: String?) {
        val intent = Intent("tip-response")
        intent.putExtra("sessionId", sessionId)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
