/*
 * Mileage total and two delivery counts, all defaulting to zero.
 */
package com.quanetec.app.data

data class MileageStat(
    val miles: Double = 0.0,
    val deliveriesWithMiles: Int = 0,
    val totalDeliveries: Int = 0,
)
