package com.quanetec.app.capture

/** Groups trail crumbs by where their position came from. */
private fun sourceGrouping(trail: Iterable<WaitTrail.Crumb>) =
    trail.groupingBy { it.positionSource }
