// The host's part of a run under Robolectric, for the tests and the start: installs the keystore
// stand-in, serves the food API stand-in where BuildConfig.API_BASE_URL points (loopback; the
// build sets it with -Dapi.base.url), and gives the device a location and a geocoder answer.
package com.evdania.foodclient.stubs

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.evdania.foodclient.BuildConfig
import java.net.URI
import java.util.Locale
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class FoodHost : ExternalResource() {
    val port = URI(BuildConfig.API_BASE_URL).port
    lateinit var server: FoodApiServer
        private set

    override fun before() {
        require(URI(BuildConfig.API_BASE_URL).host == "127.0.0.1" && port > 0) {
            "build with -Dapi.base.url=http://127.0.0.1:PORT/api/v1/ (now ${BuildConfig.API_BASE_URL})"
        }
        AndroidKeyStoreStandIn.install()
        server = FoodApiServer(port)
    }

    override fun after() = server.close()

    /** The device is somewhere whose geocoder answer is [locality] (none when null). */
    fun locate(locality: String?) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 46.77
            longitude = 23.59
            time = System.currentTimeMillis()
        })
        GeocoderStandIn.answer = listOfNotNull(locality?.let { Address(Locale.ROOT).apply { this.locality = it } })
    }
}

/**
 * The device's geocoder: answers every location with what [FoodHost.locate] set. Robolectric's
 * own shadow keeps its answer per Geocoder object, which the app makes for itself; this one is
 * named in robolectric.properties.
 */
@Implements(Geocoder::class)
class GeocoderStandIn {
    /**
     * Ignores latitude and longitude and returns the shared answer, cut to maxResults, for every
     * Geocoder object, unlike Android's Geocoder, which looks up addresses describing the area
     * around the given point.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = answer.take(maxResults)

    companion object {
        @JvmStatic
        var answer: List<Address> = emptyList()
    }
}
