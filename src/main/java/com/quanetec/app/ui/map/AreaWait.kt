package com.quanetec.app.ui.map

/** Average wait at one map location; [colourSeconds] defaults to [avgWaitSeconds]. */
data class AreaWait(
    val latitude: Double,
    val longitude: Double,
    val avgWaitSeconds: Int,
    val samples: Int,
    val kind: AreaKind = AreaKind.MEASURED,
    val censored: Int = 0,
    val exposureSeconds: Int = 0,
    val events: Int = 0,
    val colourSeconds: Int = avgWaitSeconds,
)
