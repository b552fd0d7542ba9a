package com.quanetec.app.ui.map

/** One sample's contribution to a cell: a dwell from its waiting-position trail. */
internal data class Visit(val latitude: Double, val longitude: Double, val seconds: Int, val isEvent: Boolean)
