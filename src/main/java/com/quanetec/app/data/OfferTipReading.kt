package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One offer-screen observation of the tip math for an offer group.
 *
 * [depth] is one of [DEPTH_HEADER], [DEPTH_TOTALS] or [DEPTH_SPLIT]. The cent amounts are null
 * when they could not be read.
 */
@Entity(tableName = "offer_tip_readings")
data class OfferTipReading(
    @PrimaryKey val offerGroupId: Long,
    val depth: Int,
    val legCount: Int,
    val combinedTotalCents: Int? = null,
    val doorDashPayCents: Int? = null,
    val basePayCents: Int? = null,
    val combinedTipCents: Int? = null,
    val readAt: Long,
) {
    /** Per-leg base pay from the DoorDash pay, evenly distributed (sub-cent remainder to the first
     *  legs). Empty if this read has no DoorDash pay. Evenly: see [evenSplit]. */
    fun basePerLeg(): List<Int> {
        // A read with no DoorDash pay yields no legs rather than zeros.
        val dd = doorDashPayCents ?: return emptyList()
        return evenSplit(dd, legCount)
    }

    companion object {
        const val DEPTH_HEADER = 0
        const val DEPTH_TOTALS = 1
        const val DEPTH_SPLIT = 2

        /**
         * Evenly distributes [totalCents] across [legs]: floor share + 1¢ to the first
         * `total mod legs` legs so the legs sum exactly. Empty for `legs <= 0`.
         */
        fun evenSplit(totalCents: Int, legs: Int): List<Int> {
            // Guards the division below; zero or negative legs would otherwise throw or give
            // nonsense.
            if (legs <= 0) return emptyList()
            val share = totalCents / legs
            // Integer division truncates toward zero, so a negative total gives a negative
            // remainder and no leg gets the extra cent.
            val remainder = totalCents - share * legs
            // Example: 1000 cents over 3 legs gives 334, 333, 333, summing back to 1000.
            return List(legs) { share + if (it < remainder) 1 else 0 }
        }
    }
}
