// Stands in for com.google.android.gms.location.LocationResult of Google Play services: the fixes
// delivered together, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>)
