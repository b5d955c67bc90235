/*
 * Turns a Location into a one-line address string on a background thread and passes it to a
 * callback, falling back to formatted coordinates whenever no address is found. On API 33 and
 * later, the listener-based Geocoder call is turned into a bounded blocking wait with a latch.
 * Older versions use the blocking call directly.
 */
package com.example.nfcgemini25

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object GeocodingHelper {
    fun reverseGeocode(context: Context, location: Location, onResult: (String) -> Unit) {
        val geocoder = Geocoder(context, Locale.GERMAN)
        if (!Geocoder.isPresent()) {
            // Without a geocoder, the callback runs at once on the caller's thread; otherwise it
            // runs on the worker thread.
            onResult(formatCoordinates(location))
            return
        }
        // A fresh executor is created for each call and shut down after delivering its one result.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val result = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Starting with coordinates means that an error callback or a wait that times
                    // out still yields a usable string.
                    var fallback = formatCoordinates(location)
                    val latch = CountDownLatch(1)
                    geocoder.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                fallback = formatAddress(addresses.firstOrNull()) ?: formatCoordinates(location)
                                latch.countDown()
                            }

                            override fun onError(errorMessage: String?) {
                                latch.countDown()
                            }
                        }
                    )
                    // Höchstens 5 Sekunden auf das asynchrone Ergebnis warten.
                    latch.await(5, TimeUnit.SECONDS)
                    fallback
                } else {
                    val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    formatAddress(addresses?.firstOrNull()) ?: formatCoordinates(location)
                }
            } catch (e: Exception) {
                formatCoordinates(location)
            }
            onResult(result)
            executor.shutdown()
        }
    }

    internal fun formatAddress(address: Address?): String? {
        if (address == null) return null
        // The first address line wins. Otherwise street, house number, postal code and locality
        // are joined with spaces, e.g. Hauptstraße, 5, 12345 and Musterstadt give "Hauptstraße 5
        // 12345 Musterstadt". A blank join gives null.
        val line = address.getAddressLine(0)
        if (!line.isNullOrBlank()) {
            return line.trim()
        }
        val parts = listOfNotNull(
            address.thoroughfare,
            address.subThoroughfare,
            address.postalCode,
            address.locality
        )
        val joined = parts.joinToString(" ").trim()
        return if (joined.isBlank()) null else joined
    }

    fun formatCoordinates(location: Location): String {
        // The German locale uses commas as decimal separators, so 52.52 and 13.405 become
        // "52,52000, 13,40500".
        return String.format(Locale.GERMAN, "%.5f, %.5f", location.latitude, location.longitude)
    }
}
