// Stands in for com.google.android.gms.location.LocationRequest of Google Play services: the
// intervals and priority the app sets, with the library's defaults.
package com.google.android.gms.location

import android.location.LocationManager

class LocationRequest {
    var interval: Long = 3600000
    var fastestInterval: Long = 600000
    var priority: Int = 102

    /** High accuracy reads GPS; any other priority the network provider. */
    internal fun provider(): String =
        if (priority == PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}
