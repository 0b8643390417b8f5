// Stands in for com.google.android.gms.location.LocationSettingsRequest of Google Play services.
package com.google.android.gms.location

/**
 * Keeps only the added location requests; unlike the library's builder, this one has no
 * setAlwaysShow or setNeedBle.
 */
class LocationSettingsRequest(val locationRequests: List<LocationRequest>) {

    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest): Builder {
            requests.add(request)
            return this
        }

        fun build(): LocationSettingsRequest = LocationSettingsRequest(requests.toList())
    }
}
