// Stands in for com.google.android.gms.location.LocationCallback of Google Play services.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}
