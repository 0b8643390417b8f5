// Stands in for com.google.android.gms.location.LocationSettingsResponse of Google Play services:
// the answer of a settings check that passed.
package com.google.android.gms.location

class LocationSettingsResponse
