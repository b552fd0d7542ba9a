package com.quanetec.app.capture

/**
 * Holds a Dash session open across screen changes. The hold starts only on a Dash frame
 * and ends either explicitly ([dashEnded]) or when no frame has been seen for too long
 * ([expired]).
 *
 * [idleMs] is the stale budget outside a running Dash; [dashMs] is the longer budget while
 * a Dash is running, so long pauses on the Dash screen don't split one session into several.
 */
class ScreenHold(
    private val idleMs: Long = IDLE_MS,
    private val dashMs: Long = DASH_MS,
) {
    private var held = false
    private var lastFrameAt = 0L

    val isHeld get() = held

    /** Time of the last frame seen. */
    val lastSeenAt get() = lastFrameAt

    /**
     * Records a frame. Only a Dash frame can start a hold. Returns true exactly when a
     * new hold opens.
     */
    fun onDashFrame(now: Long, dashScreen: Boolean): Boolean {
        // Every frame, Dash or not, refreshes the timestamp, so non-Dash frames also keep an
        // existing hold from expiring.
        lastFrameAt = now
        if (!held && dashScreen) {
            held = true
            return true
        }
        return false
    }

    /** Releases the hold: true if it was held. */
    fun dashEnded(): Boolean {
        if (!held) return false
        held = false
        return true
    }

    /**
     * Releases the hold once the time since the last frame reaches the budget:
     * [dashMs] while a Dash is running, [idleMs] otherwise. True if it was released.
     */
    fun expired(now: Long, dashRunning: Boolean = false): Boolean {
        if (!held) return false
        val budget = if (dashRunning) dashMs else idleMs
        // The hold is released once the elapsed time reaches the budget: with 120,000 ms idle, a
        // gap of exactly 120,000 ms releases it.
        if (now - lastFrameAt < budget) return false
        held = false
        return true
    }

    /**
     * This reports 0 before any frame is seen, rather than minutes counted from the epoch.
     * Division truncates, so 119 s reads as 1.
     */
    fun idleMinutes(now: Long): Long =
        if (lastFrameAt != 0L) (now - lastFrameAt) / 60_000L else 0L

    companion object {
        /** 2 min — stale budget outside a running Dash. */
        const val IDLE_MS = 120_000L
        /** 15 min — stale budget while a Dash is running. */
        const val DASH_MS = 900_000L
    }
}
