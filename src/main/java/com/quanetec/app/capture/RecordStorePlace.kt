package com.quanetec.app.capture

import com.quanetec.app.data.ServiceLocator

/** Records the pickup store's place and leaves a crumb with the outcome. */
internal suspend fun recordStorePlace(place: PickupPlace, capture: AccessibilityCapture) {
    val repository = ServiceLocator.repository
    // Stamped with the current wall-clock time, not the time the screen was seen.
    val outcome = repository.recordStoreLocation(place.storeName, place.address, System.currentTimeMillis())
    // The enum name is lowercased for the crumb, e.g. a constant RECORDED reads "recorded".
    val result = outcome.name.lowercase()
    capture.crumb(
        "store geo: $result (unlocated: no screen proves presence, " +
            "placesThisRun=${capture.storeSightings.recordedThisRun})",
    )
}
