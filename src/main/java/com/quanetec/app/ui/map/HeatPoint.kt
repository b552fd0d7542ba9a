package com.quanetec.app.ui.map

/**
 * One point of the heatmap.
 *
 * @param latitude WGS-84.
 * @param longitude WGS-84.
 * @param weight density mode: relative intensity 0..1 (the overlay normalizes
 * itself — bigger = hotter);
 * value-field mode: local 0..1.
 */
data class HeatPoint(
    val latitude: Double,
    val longitude: Double,
    val weight: Float,
)
