package com.quanetec.app.data

import android.content.Context
import android.location.Geocoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Turns a typed address into location suggestions using the framework [Geocoder].
 */
class AddressGeocoder(private val context: Context) {

    /** Returns up to [maxResults] suggestions for [query]; empty if no backend or no match. */
    suspend fun lookup(query: String, maxResults: Int = 5): List<GeoResult> {
        val q = query.trim()
        // Queries shorter than four characters after trimming, or a device with no geocoding
        // backend, return no suggestions without a lookup.
        if (q.length < 4 || !Geocoder.isPresent()) return emptyList()
        return withContext(Dispatchers.IO) {
            try {
                @Suppress("DEPRECATION") // list-returning overload is fine off the main thread
                Geocoder(context, Locale.getDefault())
                    .getFromLocationName(q, maxResults)
                    .orEmpty()
                    .map { it.toGeoResult() }
            } catch (_: Exception) {
                // Backend unavailable / network error: degrade to "no suggestions".
                emptyList()
            }
        }
    }

    /**
     * Address lines are indexed 0 through maxAddressLineIndex inclusive; when the Address has no
     * lines that index is -1, so the range is empty.
     */
    private fun android.location.Address.toGeoResult(): GeoResult {
        val lines = (0..maxAddressLineIndex).mapNotNull { getAddressLine(it) }
        // Prefers the full address lines; the fallback joins only the non-null parts, so a result
        // with none of them gets an empty label.
        val label = if (lines.isNotEmpty()) {
            lines.joinToString(", ")
        } else {
            listOfNotNull(featureName, locality, adminArea, postalCode).joinToString(", ")
        }
        return GeoResult(displayAddress = label, latitude = latitude, longitude = longitude)
    }
}
