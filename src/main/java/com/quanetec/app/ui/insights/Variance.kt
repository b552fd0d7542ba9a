package com.quanetec.app.ui.insights

/** Variance components: the within-group variance and k. */
internal data class Variance(val withinVar: Double, val k: Double)
