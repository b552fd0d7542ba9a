package com.quanetec.app.capture

/**
 * A pickup location read from the merchant panel (see [PickupPlaceParser]).
 *
 * [storeName] is the store's name; [address] is the address line under it when it is
 * shaped like a street address (joined with the store's city/state line when that row is
 * present), otherwise the store's city/state line alone.
 */
data class PickupPlace(val storeName: String, val address: String)
