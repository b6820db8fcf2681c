package com.evdania.foodclient

import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The locality of the device's last known location, from the framework's LocationManager and
 * Geocoder; null when there is no location or no locality for it.
 */
@Suppress("MissingPermission")
internal suspend fun nearbyLocalityName(context: Context): String? = withContext(Dispatchers.IO) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
    if (location == null) {
        return@withContext null
    }
    @Suppress("DEPRECATION")
    Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.locality
}
