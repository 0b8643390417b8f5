/*
 * Receives Firebase Cloud Messaging pushes and routes them by the type field in their data
 * payload. onMessageReceived builds a RemotePushNote from the payload's string fields. For type
 * "chat" it shows a notification through sendNotification, and for type "massNote" it starts
 * MassNoteService; other types are only printed. Parse failures are caught and printed, so one
 * malformed message does not crash the service. The note id doubles as the notification id and the
 * PendingIntent request code.
 */
package com.melrorel.campusshield.firebase

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.campusshield.models.RemotePushNote
import com.melrorel.campusshield.services.MassNoteService

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "From: ${remoteMessage.from}")

        // The data payload is handled whether or not it is empty.
        remoteMessage.data.isNotEmpty().let {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            /* Handle the data payload */
            val data = remoteMessage.data
            try {
                // A missing id becomes 0 and a missing type becomes "unknown". A non-numeric id
                // throws NumberFormatException, which the catch below reports.
                val notification = RemotePushNote(
                    data.get("id")?.toInt() ?: 0,
                    data.get("message") ?: "",
                    data.get("type") ?: "unknown",
                    data.get("sessionId"),
                    data.get("polygons")
                )
                if(notification.type == "chat") {
                    sendNotification(notification.message, "chat", notification.id, notification.sessionId)
                }
                if(notification.type == "massNote") {
                    // The message, polygon string and id go to MassNoteService as extras and are
                    // not shown as a notification here.
                    val startIntent = Intent(this, MassNoteService::class.java)
                    startIntent.putExtra("message", notification.message)
                    startIntent.putExtra("polygonString", notification.polygons)
                    startIntent.putExtra("notificationId", notification.id)
                    startIntent.putExtra("checkGeofence", true)
                    startService(startIntent) // Start the service
                }
                println(notification.message)
            } catch (e: Exception) {
                println("Failed Firebase Message: ${e.message}")
            }

        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // This is only logged, and the notification payload's title and body are not displayed
            // by this method.
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
    }

    /**
     * This only logs, and the new token is not stored or sent anywhere here.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String, notificationType: String, id: Int, sessionId: String?) {
        // Any type other than "chat" opens MainActivity, though the caller above passes only
        // "chat".
        val intent = if(notificationType == "chat") {
            val messageIntent = Intent(this, ChatRoomActivity::class.java)
            messageIntent.putExtra("sessionId", sessionId)
            messageIntent
        } else {
            Intent(this, MainActivity::class.java)
        }

        // If the target activity is already in the task, CLEAR_TOP removes the activities above it
        // instead of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using id as the request code keeps PendingIntents for different ids separate, and
        // FLAG_ONE_SHOT lets each one be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("New Chat Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Posting with the same id replaces an earlier notification with that id. Two pushes that
        // share an id, or that both default to 0, therefore show as one.
        notificationManager.notify(id, notificationBuilder.build())
    }
}
