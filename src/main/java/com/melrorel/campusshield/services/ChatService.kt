/*
 * Keeps a SignalR hub connection open for one chat session and relays messages in both directions.
 * A start records the session id, opens the connection through SignalRService and registers the
 * handler for incoming chats. Bound clients get the instance through LocalBinder and call
 * sendChat. Hub chats whose session matches are rebroadcast in-process with LocalBroadcastManager.
 * Destroying the service closes the connection.
 */
package com.melrorel.campusshield.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.microsoft.signalr.Action4
import com.microsoft.signalr.HubConnectionState
import com.melrorel.campusshield.models.Chat
import com.squareup.moshi.Moshi

class ChatService : Service() {

    private val binder = LocalBinder()
    private val signalRService = SignalRService();
    private var sessionId: String? = null;
    val TAG = "ChatService"
    var hasConnected = false;

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println("Started Chat Service")

        // Stays null when the start intent has no extras or no "sessionId", and the hub handler
        // compares incoming session ids against this value.
        sessionId = intent?.getExtras()?.getString("sessionId");

        signalRService.openConnection()
        setListenersForHub()
        return START_STICKY

    }

    inner class LocalBinder : Binder() {
        fun getServerInstance(): ChatService {
            return this@ChatService
        }
    }

    private fun setListenersForHub() {

        // The four Class arguments make the client decode the "chatToMobile" arguments as strings,
        // in the order sender, message, user type and session id.
        signalRService.hubConnection.on("chatToMobile", Action4<String, String, String, String> { sender, message, userType, incomingSessionId ->
            Log.d(TAG, "Recieved a chat: ${sender} - ${message}, UserType: ${userType}, Session: ${incomingSessionId}");
            // only chats for the current session are forwarded
            if(incomingSessionId == sessionId) {
                broadcastIncomingChat(message, userType)
            }
        }, String::class.java, String::class.java, String::class.java, String::class.java)

    }

    fun sendChat(chat: Chat): Boolean {
        // The live state is read on every call, so a send made before the background start has
        // finished returns false rather than queuing.
        hasConnected = signalRService.hubConnection.connectionState == HubConnectionState.CONNECTED
        println("has connected ? ${hasConnected}")

        if (!hasConnected){
            return false
        }

        // The chat goes out as one JSON string argument to the hub method "MobileChat". A send
        // that throws is only printed, so true means only that the connection was up.
        val jsonAdapter = Moshi.Builder().build().adapter(Chat::class.java)
        val chatJson = jsonAdapter.toJson(chat);
        println(chatJson)
        try {
            signalRService.hubConnection.send("MobileChat", chatJson)
        } catch (ex: Exception) {
            println("Exception to chat attempt ${ex.message}")
        }
        return true
    }

    private fun broadcastIncomingChat(message: String, userType: String) {

        val intent = Intent("incoming-chat");
        intent.putExtra("message", message);
        intent.putExtra("userType", userType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    override fun onDestroy() {
        super.onDestroy()
        println("destroy service")
        signalRService.closeConnetion()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }
}
