// Stands in for com.google.android.gms.location.LocationServices of Google Play services, which
// needs the Play services app on a device: hands out the stand-in clients below.
package com.google.android.gms.location

import android.content.Context

object LocationServices {

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
        return FusedLocationProviderClient(context)
    }

    @JvmStatic
    fun getSettingsClient(context: Context): SettingsClient {
        return SettingsClient(context)
    }
}
