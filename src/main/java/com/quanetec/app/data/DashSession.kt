package com.quanetec.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One recorded shift with the miles accrued inside it, split by kind.
 *
 * @param startedAt epoch ms.
 * @param endedAt   epoch ms.
 * @param lastSeenAt epoch ms — last observation inside the session. The span from here to
 *                  [endedAt] is reported as [unvouchedMs].
 * @param pausedUberOffMiles miles accrued while paused with the Uber app off. Counted in
 *                  [totalMiles].
 */
@Entity(tableName = "dash_sessions", indices = [Index("startedAt")])
data class DashSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startedAt: Long,
    val endedAt: Long,
    val lastSeenAt: Long,
    val idleMiles: Double = 0.0,
    val deliveryMiles: Double = 0.0,
    val pausedMiles: Double = 0.0,
    val startReason: String = START_OBSERVED,
    /** Why the session closed. Null = still open. */
    val endReason: String? = null,
    val apps: String? = null,
    // ---- Uber-attributed miles ----
    @ColumnInfo(defaultValue = "0") val uberTripMiles: Double = 0.0,
    @ColumnInfo(defaultValue = "0") val uberWaitMiles: Double = 0.0,
    @ColumnInfo(defaultValue = "0") val pausedUberOffMiles: Double = 0.0,
) {
    /**
     * Sums all six mile buckets, so the Uber-attributed miles count on top of idle, delivery and
     * paused. Example: 2.0 idle + 3.0 delivery + 1.5 Uber trip gives 6.5.
     */
    val totalMiles: Double
        get() = idleMiles + deliveryMiles + pausedMiles + uberTripMiles + uberWaitMiles + pausedUberOffMiles

    /** True only for an observed start together with a detected end. */
    val isWhole: Boolean get() = startReason == START_OBSERVED && endReason == END_DETECTED

    /** Closed and not whole, but ended by the watchdog, or detected-ended after a start that was
     *  not observed. */
    val isTrustedSalvage: Boolean
        get() = !isOpen && !isWhole &&
            (endReason == END_WATCHDOG ||
                endReason == END_DETECTED && startReason != START_OBSERVED)

    /** Not closed yet. */
    val isOpen: Boolean get() = endReason == null

    /** Time between the last observation and the end, never negative. */
    val unvouchedMs: Long get() = (endedAt - lastSeenAt).coerceAtLeast(0)

    /**
     * Whole seconds from start to end; integer division drops any leftover milliseconds, so 2,999
     * ms gives 2. If endedAt comes before startedAt, the result is negative.
     */
    val seconds: Long get() = (endedAt - startedAt) / 1000

    /**
     * These strings are compared by equality in isWhole and isTrustedSalvage, so a stored reason
     * must match one of them exactly. START_INFERRED and END_ABANDONED are never tested by name,
     * so a session using them is classed only through the comparisons that do appear.
     */
    companion object {
        const val START_OBSERVED = "observed"
        const val START_INFERRED = "inferred"
        const val END_DETECTED = "detected"
        const val END_WATCHDOG = "watchdog"
        const val END_ABANDONED = "abandoned"
    }
}
