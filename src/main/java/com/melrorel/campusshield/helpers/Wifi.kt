package com.melrorel.campusshield.helpers

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Reads the access point the device is joined to, sent with panics and trackers.
 */
class Wifi(private val context: Context) {
    // Null when there is no Wi-Fi connection or the system doesn't tell.
    fun getBssid(): String? {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return wifiManager?.connectionInfo?.bssid
    }
}
