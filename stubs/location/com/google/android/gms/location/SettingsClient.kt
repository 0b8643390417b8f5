// Stands in for com.google.android.gms.location.SettingsClient of Google Play services: the
// settings pass when LocationManager has every requested provider enabled.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * A failed check gives a plain ApiException here, unlike Play services, which gives a
 * ResolvableApiException.
 */
class SettingsClient(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        return if (request.locationRequests.all { locationManager.isProviderEnabled(it.provider()) }) {
            Tasks.forResult(LocationSettingsResponse())
        } else {
            Tasks.forException(ApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED)))
        }
    }
}
