package com.quanetec.app.ui.insights

/** A duration estimate and the evidence behind it. */
data class DurationEstimate(val minutes: Double, val basis: DurationBasis)
