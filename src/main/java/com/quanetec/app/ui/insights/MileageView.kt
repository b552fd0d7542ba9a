package com.quanetec.app.ui.insights

import com.quanetec.app.data.MileageStat

/** A mileage window's stat together with its valuation. */
data class MileageView(
    val stat: MileageStat = MileageStat(),
    val valuation: MileageValuation = MileageValuation(),
)
