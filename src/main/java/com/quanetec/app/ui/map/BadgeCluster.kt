package com.quanetec.app.ui.map

/**
 * A set of badges folded into one, with [members] the indices into the input boxes, and [x] / [y]
 * the cluster centre.
 */
class BadgeCluster(val members: List<Int>, val x: Float, val y: Float)
