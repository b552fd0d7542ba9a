package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery

/**
 * A delivery run: one or more legs (rows) that share the run's distance
 * [miles] (null when unknown).
 */
data class DeliveryRun(val legs: List<AreaDelivery>, val miles: Double?) {

    /** This run's miles split evenly across its legs; null when the run has no distance. */
    fun milesPerLeg(): Double? = miles?.div(legs.size)
}
