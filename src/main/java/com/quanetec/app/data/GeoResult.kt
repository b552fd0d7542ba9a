package com.quanetec.app.data

/** Result of a geocode lookup: a display address with optional coordinates. */
data class GeoResult(val displayAddress: String, val latitude: Double?, val longitude: Double?)
