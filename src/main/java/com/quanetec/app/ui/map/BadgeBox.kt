package com.quanetec.app.ui.map

/**
 * One badge's footprint: [x] and [y] are the badge centre and [halfW] / [halfH] its half-extents.
 */
class BadgeBox(val x: Float, val y: Float, val halfW: Float, val halfH: Float)
