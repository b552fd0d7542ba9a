package com.quanetec.app.capture

/** Zone wait range in minutes and whether the current spot is a hotspot. */
data class ZoneReading(val waitLowMin: Int, val waitHighMin: Int, val inHotspot: Boolean)
