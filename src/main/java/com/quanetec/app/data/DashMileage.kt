package com.quanetec.app.data

/**
 * Mileage rollup over a window of sessions, with the trust axes explicit.
 *
 *  - EXACT (whole sessions): [wholeDashes] with
 *    [wholeIdleMiles]/[wholeDeliveryMiles]/[wholePausedMiles].
 *  - FLOOR (trusted salvage): [trustedSalvageDashes]/[trustedSalvageIdleMiles], added on top of the
 *    whole sessions to give a minimum, not the total.
 *  - UNKNOWN (untrusted salvage): the part of [salvagedIdleMiles] not covered by trusted salvage.
 *    It is included in no floor; see [withheldIdleMiles].
 *
 * [floorDashes] and [floorIdleMiles] are whole + trusted salvage. [floorIsExact] is true only when
 * no trusted salvage contributed, i.e. when [floorDashes] == [wholeDashes].
 */
data class DashMileage(
    val wholeDashes: Int = 0,
    val wholeIdleMiles: Double = 0.0,
    val wholeDeliveryMiles: Double = 0.0,
    val wholePausedMiles: Double = 0.0,
    // All salvaged sessions, and the subset that is trusted.
    val salvagedDashes: Int = 0,
    val salvagedIdleMiles: Double = 0.0,
    val trustedSalvageDashes: Int = 0,
    val trustedSalvageIdleMiles: Double = 0.0,
    // Breakdown counts by end reason.
    val watchdogDashes: Int = 0,
    val abandonedDashes: Int = 0,
    val lateStartDashes: Int = 0,
    // Sessions still open; excluded from every floor.
    val openDashes: Int = 0,
) {
    /** Idle miles of whole sessions only. */
    val deadMiles: Double get() = wholeIdleMiles

    /** Idle-mile floor. Excludes untrusted salvage. */
    val floorIdleMiles: Double get() = wholeIdleMiles + trustedSalvageIdleMiles

    /** Dash-count floor — whole + trusted salvage; see [floorIsExact]. */
    val floorDashes: Int get() = wholeDashes + trustedSalvageDashes

    /** True when the floor is the exact total — i.e. no trusted salvage contributed. */
    val floorIsExact: Boolean get() = trustedSalvageDashes == 0

    /** Idle miles from untrusted salvage: excluded from the floor. */
    val withheldIdleMiles: Double get() = salvagedIdleMiles - trustedSalvageIdleMiles

    /**
     * Sum of the three whole-session buckets only; salvaged and open sessions add nothing here, so
     * this is not a grand total.
     */
    val wholeTotalMiles: Double get() = wholeIdleMiles + wholeDeliveryMiles + wholePausedMiles
    /**
     * True only when no session of any kind was counted, so a window holding nothing but open or
     * salvaged sessions is not empty even though its floor is zero.
     */
    val isEmpty: Boolean get() = wholeDashes == 0 && salvagedDashes == 0 && openDashes == 0
    /** Sessions that are NOT part of the floor: salvaged plus open. */
    val unusableDashes: Int get() = salvagedDashes + openDashes
}
