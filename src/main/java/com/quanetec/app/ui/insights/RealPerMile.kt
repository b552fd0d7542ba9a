package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.DashSession
import kotlin.math.roundToInt

/**
 * Earnings per mile: cents from deliveries inside whole or trusted-salvage dashes,
 * over the miles those dashes recorded.
 *
 * [allMiles] is the sessions' idle plus delivery miles; [pausedMiles] is kept apart
 * and only folded in by [withPausedCents]. [deliveryMiles] is the sum of the
 * delivery legs that have miles.
 */
data class RealPerMile(
    val trackedDashes: Int = 0,
    /** Deliveries inside a tracked dash. */
    val deliveries: Int = 0,
    /** Of those, the ones whose leg has miles. */
    val deliveriesWithMiles: Int = 0,
    /** Deliveries in the window that fall outside every tracked dash. */
    val untrackedDeliveries: Int = 0,
    val earnedCents: Double = 0.0,
    /** Cents of only the deliveries whose leg has miles. */
    val earnedWithMilesCents: Double = 0.0,
    val allMiles: Double = 0.0,
    val pausedMiles: Double = 0.0,
    val deliveryMiles: Double = 0.0,
) {
    /** True once there are tracked dashes, deliveries and miles. */
    val hasFigure: Boolean get() = trackedDashes > 0 && deliveries > 0 && allMiles > 0.0

    /** Cents per mile over all tracked miles, rounded; null without a figure. */
    val allMilesCents: Int?
        get() = if (hasFigure) (earnedCents / allMiles).roundToInt() else null

    /** Cents per delivery-leg mile, using only deliveries with miles; null when there are none. */
    val deliveryMilesCents: Int?
        get() = if (deliveriesWithMiles > 0 && deliveryMiles > 0.0) {
            (earnedWithMilesCents / deliveryMiles).roundToInt()
        } else {
            // With no legs carrying miles, the figure would be a division by zero, so it is left
            // out.
            null
        }

    /** Cents per mile with the paused miles added to the tracked miles. */
    val withPausedCents: Int?
        get() = if (hasFigure) (earnedCents / (allMiles + pausedMiles)).roundToInt() else null

    /** Tracked miles plus paused miles. */
    val withPausedMiles: Double get() = allMiles + pausedMiles
}

/**
 * End-exclusive on the upper edge. Sessions overlapping the window count whole.
 */
fun realPerMile(
    deliveries: List<AreaDelivery>,
    sessions: List<DashSession>,
    since: Long,
    until: Long = Long.MAX_VALUE,
): RealPerMile {
    // The per-delivery cents are resolved against the full delivery list, not just the window, so
    // the basis does not shift when the window narrows.
    val basis = EarningsBasis(deliveries)
    // The window keeps timestamps from since up to, but not including, until; the default until
    // admits everything from since on.
    val inWindow = deliveries.filter { it.timestamp in since..<until }
    // A session counts if it overlaps the window at all, so its whole miles are used even when it
    // starts before since or ends after until.
    val trusted = sessions
        .filter { (it.isWhole || it.isTrustedSalvage) && it.startedAt < until && it.endedAt >= since }
    // Only deliveries inside a tracked dash count toward the cents.
    val paired = inWindow.filter { d -> trusted.any { d.timestamp in it.startedAt..it.endedAt } }
    // Deliveries without leg miles are dropped here, so the per-leg figure only sets their cents
    // against the miles they ran.
    val honest = legsWithMiles(paired)
    return RealPerMile(
        trackedDashes = trusted.size,
        deliveries = paired.size,
        deliveriesWithMiles = honest.size,
        untrackedDeliveries = inWindow.size - paired.size,
        earnedCents = paired.sumOf { basis.cents(it) },
        earnedWithMilesCents = honest.sumOf { basis.cents(it.first) },
        allMiles = trusted.sumOf { it.idleMiles + it.deliveryMiles },
        pausedMiles = trusted.sumOf { it.pausedMiles },
        deliveryMiles = honest.sumOf { it.second },
    )
}
