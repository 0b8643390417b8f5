/*
 * Wraps one SignalR hub connection whose URL comes from the "campusshield.hub.url" system
 * property, with a built-in default. openConnection starts the connection on an AsyncTask worker,
 * so the blocking start stays off the caller's thread. closeConnetion stops it.
 */
package com.melrorel.campusshield.services

import android.os.AsyncTask

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder

class SignalRService {

    val hubConnection = HubConnectionBuilder.create(System.getProperty("campusshield.hub.url", "https://portal.alerts-hub.example/mass")).build();
    var mobileAuthToken: String? = null;


    init {
        System.out.println("Alert API Initialized");
    }

    fun openConnection() {
        HubConnectionTask().execute(hubConnection);
    }

    fun send(message: String) {

        hubConnection.send("Test", message);
    }

    fun closeConnetion() {
        System.out.println("END SIGNALR CONNECTION");
        hubConnection.stop();
    }

    class HubConnectionTask : AsyncTask<HubConnection, Void, Void>() {
        override fun onPreExecute() {
            super.onPreExecute()
            print("Pre-execute")
        }
        override fun doInBackground(vararg hubConnections: HubConnection): Void? {
            val hubConnection = hubConnections[0];
            try {
                // blockingAwait waits for the handshake on the worker thread. A failure is
                // swallowed, which leaves the connection disconnected, and ChatService.sendChat
                // then returns false.
                hubConnection.start().blockingAwait();
            } catch (ex: Exception) {
                System.out.print("Could not connect to signalr.");
            }
            return null
        }
    }

}
